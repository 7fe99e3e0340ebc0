package uk.co.brisalin.artio.other;

/**
 * OrdType (tag 40).
 */
public enum OrdType
{
    MARKET('1'),
    LIMIT('2'),
    STOP('3'),
    STOP_LIMIT('4'),
    WITH_OR_WITHOUT('6'),
    LIMIT_OR_BETTER('7'),
    LIMIT_WITH_OR_WITHOUT('8'),
    ON_BASIS('9'),
    PREVIOUSLY_QUOTED('D'),
    PREVIOUSLY_INDICATED('E'),
    FOREX_SWAP('G'),
    FUNARI('I'),
    MARKET_IF_TOUCHED('J'),
    MARKET_WITH_LEFTOVER_AS_LIMIT('K'),
    PREVIOUS_FUND_VALUATION_POINT('L'),
    NEXT_FUND_VALUATION_POINT('M'),
    PEGGED('P'),
    NULL_VAL('\u0001');

    private final char representation;

    OrdType(final char representation)
    {
        this.representation = representation;
    }

    public static OrdType decode(final char representation)
    {
        for (final OrdType value : values())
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
