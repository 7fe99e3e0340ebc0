package uk.co.brisalin.artio.other;

/**
 * ExecType (tag 150).
 */
public enum ExecType
{
    NEW('0'),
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
    RESTATED('D'),
    PENDING_REPLACE('E'),
    TRADE('F'),
    TRADE_CORRECT('G'),
    TRADE_CANCEL('H'),
    ORDER_STATUS('I'),
    NULL_VAL('\u0001');

    private final char representation;

    ExecType(final char representation)
    {
        this.representation = representation;
    }

    public static ExecType decode(final char representation)
    {
        for (final ExecType value : values())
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
