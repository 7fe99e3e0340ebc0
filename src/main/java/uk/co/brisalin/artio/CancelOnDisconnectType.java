/*
 * Maps the integer wire value of this field to one of four constants: decode walks values() in
 * order, falls back to NULL_VAL for any other number, and isValid reports whether a real constant
 * matched.
 */
package uk.co.brisalin.artio;

/**
 * CancelOnDisconnectType (tag 35002): whether a disconnect, a logout, both or neither cancel the
 * session's orders.
 */
public enum CancelOnDisconnectType
{
    DO_NOT_CANCEL_ON_DISCONNECT_OR_LOGOUT(0),
    CANCEL_ON_DISCONNECT_ONLY(1),
    CANCEL_ON_LOGOUT_ONLY(2),
    CANCEL_ON_DISCONNECT_OR_LOGOUT(3),
    /**
     * Integer.MIN_VALUE marks no match, and decode(Integer.MIN_VALUE) returns NULL_VAL itself, so
     * isValid is false for it as well.
     */
    NULL_VAL(Integer.MIN_VALUE);

    private final int representation;

    CancelOnDisconnectType(final int representation)
    {
        this.representation = representation;
    }

    public static CancelOnDisconnectType decode(final int representation)
    {
        for (final CancelOnDisconnectType value : values())
        {
            if (value.representation == representation)
            {
                return value;
            }
        }
        return NULL_VAL;
    }

    public static boolean isValid(final int representation)
    {
        return decode(representation) != NULL_VAL;
    }
}
