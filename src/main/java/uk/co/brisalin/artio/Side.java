package uk.co.brisalin.artio;

/**
 * Side (tag 54).
 */
public enum Side
{
    BUY('1'),
    SELL('2'),
    BUY_MINUS('3'),
    SELL_PLUS('4'),
    SELL_SHORT('5'),
    SELL_SHORT_EXEMPT('6'),
    UNDISCLOSED('7'),
    CROSS('8'),
    CROSS_SHORT('9'),
    CROSS_SHORT_EXEMPT('A'),
    AS_DEFINED('B'),
    OPPOSITE('C'),
    SUBSCRIBE('D'),
    REDEEM('E'),
    LEND('F'),
    BORROW('G'),
    NULL_VAL('\u0001');

    private final char representation;

    Side(final char representation)
    {
        this.representation = representation;
    }

    public static Side decode(final char representation)
    {
        for (final Side value : values())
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
