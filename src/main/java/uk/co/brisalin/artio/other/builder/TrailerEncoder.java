package uk.co.brisalin.artio.other.builder;

import java.util.Arrays;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a message trailer as a decoder's toEncoder sets them.
 */
public class TrailerEncoder implements Encoder
{
    char[] checkSum;

    public void reset()
    {
        // Null after reset means unset.
        checkSum = null;
    }

    public void checkSum(final char[] value, final int offset, final int length)
    {
        // Keeps its own copy, so the caller may reuse value afterwards.
        checkSum = Arrays.copyOfRange(value, offset, offset + length);
    }
}
