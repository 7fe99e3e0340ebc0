package uk.co.brisalin.artio.other.builder;

import java.util.Arrays;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of an ExampleMessage as a decoder's toEncoder sets them.
 */
public class ExampleMessageEncoder implements Encoder
{
    char[] text;

    public void reset()
    {
        text = null;
    }

    public void text(final char[] value, final int offset, final int length)
    {
        // Copies the range; a range that runs past the end of value is padded with zero chars.
        text = Arrays.copyOfRange(value, offset, offset + length);
    }
}
