package uk.co.brisalin.artio.builder;

/**
 * Holds the fields of a Heartbeat message as a decoder's toEncoder sets them.
 */
public class HeartbeatEncoder implements Encoder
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
