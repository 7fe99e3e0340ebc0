package uk.co.brisalin.artio.builder;

/**
 * Holds the fields of a Logout message as a decoder's toEncoder sets them.
 */
public class LogoutEncoder implements Encoder
{
    char[] text;
    int textOffset;
    int textLength;

    public void reset()
    {
        text = null;
        textOffset = 0;
        textLength = 0;
    }

    public void text(final char[] value, final int offset, final int length)
    {
        text = value;
        textOffset = offset;
        textLength = length;
    }
}
