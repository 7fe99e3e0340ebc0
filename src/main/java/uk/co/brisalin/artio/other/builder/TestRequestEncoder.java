package uk.co.brisalin.artio.other.builder;

import java.util.Arrays;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a TestRequest message as a decoder's toEncoder sets them.
 */
public class TestRequestEncoder implements Encoder
{
    char[] testReqID;

    public void reset()
    {
        // Null after reset means unset.
        testReqID = null;
    }

    public void testReqID(final char[] value, final int offset, final int length)
    {
        // Keeps its own copy, so the caller may reuse value afterwards.
        testReqID = Arrays.copyOfRange(value, offset, offset + length);
    }
}
