/*
 * Maps the integer wire value of tag 98 to one of seven constants: decode scans values() and
 * returns NULL_VAL when nothing matches, and isValid is false exactly then.
 */
package uk.co.brisalin.artio;

/**
 * EncryptMethod (tag 98).
 */
public enum EncryptMethod
{
    NONE_OTHER(0),
    PKCS(1),
    DES(2),
    PKCS_DES(3),
    PGP_DES(4),
    PGP_DES_MD5(5),
    PEM_DES_MD5(6),
    /**
     * The NULL_VAL representation of Integer.MIN_VALUE also decodes to NULL_VAL, so it is never
     * valid.
     */
    NULL_VAL(Integer.MIN_VALUE);

    private final int representation;

    EncryptMethod(final int representation)
    {
        this.representation = representation;
    }

    public static EncryptMethod decode(final int representation)
    {
        for (final EncryptMethod value : values())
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
