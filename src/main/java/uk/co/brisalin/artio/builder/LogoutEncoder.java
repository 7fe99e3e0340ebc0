package uk.co.brisalin.artio.builder;

import java.util.Arrays;

/**
 * Holds the fields of a Logout message as a decoder's toEncoder sets them.
 */
public class LogoutEncoder implements Encoder
{
    char[] text;

    public void reset()
    {
        text = null;
    }

    /**
     * Stores a copy of the range; reset sets it back to null.
     */
    public void text(final char[] value, final int offset, final int length)
    {
        text = Arrays.copyOfRange(value, offset, offset + length);
    }
}
