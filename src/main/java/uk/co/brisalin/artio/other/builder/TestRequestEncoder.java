package uk.co.brisalin.artio.other.builder;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a TestRequest message as a decoder's toEncoder sets them.
 */
public class TestRequestEncoder implements Encoder
{
    char[] testReqID;
    int testReqIDOffset;
    int testReqIDLength;

    public void reset()
    {
        testReqID = null;
        testReqIDOffset = 0;
        testReqIDLength = 0;
    }

    public void testReqID(final char[] value, final int offset, final int length)
    {
        testReqID = value;
        testReqIDOffset = offset;
        testReqIDLength = length;
    }
}
