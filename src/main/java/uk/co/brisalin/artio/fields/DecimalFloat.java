/*
 * Stores a decimal as a long and a scale, which set assigns in place so a decoder can reuse one
 * instance. A scale of -1 marks NaN, and appendTo prints it as "NaN".
 */
package uk.co.brisalin.artio.fields;

import java.math.BigDecimal;

/**
 * A decimal number: value times ten to the power of minus scale.
 */
public final class DecimalFloat
{
    /**
     * reset and set overwrite the scale, so either one clears NaN.
     */
    private static final int NAN_SCALE = -1;

    private long value;
    private int scale;

    public static DecimalFloat newNaNValue()
    {
        final DecimalFloat number = new DecimalFloat();
        number.scale = NAN_SCALE;
        return number;
    }

    public DecimalFloat set(final long value, final int scale)
    {
        this.value = value;
        this.scale = scale;
        return this;
    }

    public DecimalFloat copy()
    {
        return new DecimalFloat().set(value, scale);
    }

    public void reset()
    {
        set(0, 0);
    }

    public StringBuilder appendTo(final StringBuilder builder)
    {
        if (scale == NAN_SCALE)
        {
            return builder.append("NaN");
        }
        // For example, value 1250 with scale 2 prints as 12.50, and value 5 with scale 0 prints as
        // 5.
        return builder.append(BigDecimal.valueOf(value, scale).toPlainString());
    }
}
