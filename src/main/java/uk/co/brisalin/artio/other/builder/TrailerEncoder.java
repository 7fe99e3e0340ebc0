package uk.co.brisalin.artio.other.builder;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a message trailer as a decoder's toEncoder sets them.
 */
public class TrailerEncoder implements Encoder
{
    char[] checkSum;
    int checkSumOffset;
    int checkSumLength;

    public void reset()
    {
        checkSum = null;
        checkSumOffset = 0;
        checkSumLength = 0;
    }

    public void checkSum(final char[] value, final int offset, final int length)
    {
        checkSum = value;
        checkSumOffset = offset;
        checkSumLength = length;
    }
}
