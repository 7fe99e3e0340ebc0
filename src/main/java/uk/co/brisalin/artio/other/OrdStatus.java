package uk.co.brisalin.artio.other;

/**
 * OrdStatus (tag 39).
 */
public enum OrdStatus
{
    NEW('0'),
    PARTIALLY_FILLED('1'),
    FILLED('2'),
    DONE_FOR_DAY('3'),
    CANCELED('4'),
    REPLACED('5'),
    PENDING_CANCEL('6'),
    STOPPED('7'),
    REJECTED('8'),
    SUSPENDED('9'),
    PENDING_NEW('A'),
    CALCULATED('B'),
    EXPIRED('C'),
    ACCEPTED_FOR_BIDDING('D'),
    PENDING_REPLACE('E'),
    NULL_VAL('\u0001');

    private final char representation;

    OrdStatus(final char representation)
    {
        this.representation = representation;
    }

    public static OrdStatus decode(final char representation)
    {
        for (final OrdStatus value : values())
        {
            if (value.representation == representation)
            {
                return value;
            }
        }
        return NULL_VAL;
    }

    public static boolean isValid(final char representation)
    {
        return decode(representation) != NULL_VAL;
    }
}
