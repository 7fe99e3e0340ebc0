package uk.co.brisalin.artio.other.builder;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of an ExampleMessage as a decoder's toEncoder sets them.
 */
public class ExampleMessageEncoder implements Encoder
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
