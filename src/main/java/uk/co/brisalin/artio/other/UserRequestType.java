/*
 * Maps the integer codes of FIX tag 924 to constants and back. The decode method scans every
 * constant in declaration order and returns NULL_VAL when none matches, and isValid builds on it.
 */
package uk.co.brisalin.artio.other;

/**
 * UserRequestType (tag 924).
 */
public enum UserRequestType
{
    LOG_ON_USER(1),
    LOG_OFF_USER(2),
    CHANGE_PASSWORD_FOR_USER(3),
    REQUEST_INDIVIDUAL_USER_STATUS(4),
    /**
     * Integer.MIN_VALUE is only a marker for "no match"; decode(Integer.MIN_VALUE) returns it too,
     * so isValid reports false for it.
     */
    NULL_VAL(Integer.MIN_VALUE);

    private final int representation;

    UserRequestType(final int representation)
    {
        this.representation = representation;
    }

    /**
     * For example, decode(3) returns CHANGE_PASSWORD_FOR_USER, while decode(0) or decode(5) falls
     * through the loop to NULL_VAL.
     */
    public static UserRequestType decode(final int representation)
    {
        for (final UserRequestType value : values())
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
