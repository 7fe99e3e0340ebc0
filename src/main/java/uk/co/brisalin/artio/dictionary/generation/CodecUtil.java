/*
 * Holds the shared helpers for appendTo: indentation and printing raw bytes as chars.
 */
package uk.co.brisalin.artio.dictionary.generation;

/**
 * What the decoders' appendTo methods share.
 */
public final class CodecUtil
{
    public static void indent(final StringBuilder builder, final int level)
    {
        for (int i = 0; i < level; i++)
        {
            // Each level adds two spaces, so level 3 gives six and level 0 or below gives none.
            builder.append("  ");
        }
    }

    public static void appendData(final StringBuilder builder, final byte[] data, final int length)
    {
        for (int i = 0; i < length; i++)
        {
            builder.append((char)data[i]);
        }
    }
}
