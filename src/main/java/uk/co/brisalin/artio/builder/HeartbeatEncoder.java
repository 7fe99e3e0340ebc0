package uk.co.brisalin.artio.builder;

import java.util.Arrays;

/**
 * Holds the fields of a Heartbeat message as a decoder's toEncoder sets them.
 */
public class HeartbeatEncoder implements Encoder
{
    char[] testReqID;

    public void reset()
    {
        testReqID = null;
    }

    public void testReqID(final char[] value, final int offset, final int length)
    {
        // Copies the range, so the caller's array may be reused after the call.
        testReqID = Arrays.copyOfRange(value, offset, offset + length);
    }
}
