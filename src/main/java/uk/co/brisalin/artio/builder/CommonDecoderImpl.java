/*
 * Subclasses keep the buffer they decode and report problems through invalidTagId and
 * rejectReason, both -1 until something is recorded. getInt and getIntFlyweight differ only in
 * taking an end or a length, and the two float getters are identical. On a failed parse with
 * validation on, a getter returns Integer.MIN_VALUE or the DecimalFloat unchanged, so decoding
 * goes on.
 */
package uk.co.brisalin.artio.builder;

import uk.co.brisalin.artio.fields.DecimalFloat;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * The state and number parsing that every decoder shares. A value that does not parse is
 * recorded against its tag with reason 6 when validation is on, and thrown otherwise.
 */
public abstract class CommonDecoderImpl
{
    private static final int INCORRECT_DATA_FORMAT = 6;

    protected AsciiBuffer buffer;
    /**
     * A later failure overwrites the earlier tag and reason, so only the last one recorded
     * remains.
     */
    protected int invalidTagId = -1;
    protected int rejectReason = -1;

    public int invalidTagId()
    {
        return invalidTagId;
    }

    public int rejectReason()
    {
        return rejectReason;
    }

    protected int getInt(
        final AsciiBuffer buffer, final int startInclusive, final int endExclusive, final int tag, final boolean validation)
    {
        // This turns the end into a length: start 5 and end 8 parse three bytes.
        return getIntFlyweight(buffer, startInclusive, endExclusive - startInclusive, tag, validation);
    }

    protected int getIntFlyweight(
        final AsciiBuffer buffer, final int offset, final int length, final int tag, final boolean validation)
    {
        try
        {
            return buffer.parseIntAscii(offset, length);
        }
        catch (final NumberFormatException e)
        {
            invalidValue(tag, validation);
            // Only reached with validation on, because invalidValue throws otherwise.
            return Integer.MIN_VALUE;
        }
    }

    protected DecimalFloat getFloat(
        final AsciiBuffer buffer,
        final DecimalFloat number,
        final int offset,
        final int length,
        final int tag,
        final boolean validation)
    {
        final int end = offset + length;
        // A leading '-' is accepted once; a '+' or a second '-' falls to the else branch and
        // fails.
        final boolean negative = length > 0 && buffer.getByte(offset) == '-';
        long value = 0;
        // This stays -1 until a '.' is seen, then counts the digits after it; a second '.' is not
        // a digit and fails.
        int scale = -1;
        boolean hasDigit = false;
        for (int index = negative ? offset + 1 : offset; index < end; index++)
        {
            final byte character = buffer.getByte(index);
            if (character == '.' && scale == -1)
            {
                scale = 0;
            }
            else if (character >= '0' && character <= '9')
            {
                // The point is ignored when building value: -12.50 gives 1250 with scale 2, and is
                // stored as -1250.
                value = value * 10 + character - '0';
                hasDigit = true;
                if (scale != -1)
                {
                    scale++;
                }
            }
            else
            {
                hasDigit = false;
                break;
            }
        }
        // Empty input, a lone '-' or '.', and any stray byte all leave hasDigit false.
        if (!hasDigit)
        {
            invalidValue(tag, validation);
            return number;
        }
        // With no point, or a trailing point, the scale is 0: both 7 and 7. give value 7 with
        // scale 0.
        return number.set(negative ? -value : value, Math.max(scale, 0));
    }

    protected DecimalFloat getFloatFlyweight(
        final AsciiBuffer buffer,
        final DecimalFloat number,
        final int offset,
        final int length,
        final int tag,
        final boolean validation)
    {
        return getFloat(buffer, number, offset, length, tag, validation);
    }

    private void invalidValue(final int tag, final boolean validation)
    {
        if (!validation)
        {
            throw new IllegalArgumentException("Invalid value for tag " + tag);
        }
        invalidTagId = tag;
        rejectReason = INCORRECT_DATA_FORMAT;
    }
}
