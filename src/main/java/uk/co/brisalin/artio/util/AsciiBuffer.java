package uk.co.brisalin.artio.util;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * The buffer that decoders read: FIX fields as ASCII bytes, one byte a character.
 */
public class AsciiBuffer extends UnsafeBuffer
{
    public AsciiBuffer(final byte[] buffer)
    {
        super(buffer);
    }

    /**
     * Index of the first byte equal to terminator in [startInclusive, endExclusive), or -1.
     */
    public int scan(final int startInclusive, final int endExclusive, final int terminator)
    {
        for (int index = startInclusive; index < endExclusive; index++)
        {
            if (getByte(index) == terminator)
            {
                return index;
            }
        }
        return -1;
    }

    public int getInt(final int startInclusive, final int endExclusive)
    {
        // The parent takes a start and a length; start 4 and end 7 read three bytes.
        return parseIntAscii(startInclusive, endExclusive - startInclusive);
    }

    /**
     * One ASCII byte, not the two-byte char that the parent reads.
     */
    public char getChar(final int index)
    {
        // The byte is signed, so values above 0x7F come back as chars from U+FF80 up.
        return (char)getByte(index);
    }

    /**
     * Returns the array that holds the characters: dest, or a new one when dest is too short.
     */
    public char[] getChars(final char[] dest, final int offset, final int length)
    {
        // Use the returned array: a longer length gets a new one and leaves dest unchanged.
        final char[] chars = dest.length < length ? new char[length] : dest;
        for (int i = 0; i < length; i++)
        {
            chars[i] = (char)getByte(offset + i);
        }
        return chars;
    }

    /**
     * Returns the array that holds the bytes: dest, or a new one when dest is too short.
     */
    public byte[] getBytes(final byte[] dest, final int offset, final int length)
    {
        final byte[] bytes = dest.length < length ? new byte[length] : dest;
        getBytes(offset, bytes, 0, length);
        return bytes;
    }

    public boolean getBoolean(final int index)
    {
        // Only 'Y' is true; 'N' or any other byte is false.
        return getByte(index) == 'Y';
    }
}
