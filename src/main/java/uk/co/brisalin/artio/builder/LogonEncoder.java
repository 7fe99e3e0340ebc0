/*
 * Stores Logon fields as a decoder's toEncoder sets them: numbers and flags directly, byte and
 * char slices as copies. Each setter only assigns its field. rawDataLength is not taken from
 * rawData, so the caller sets the two separately, and reset returns all twelve fields to 0, false
 * or null.
 */
package uk.co.brisalin.artio.builder;

import java.util.Arrays;

/**
 * Holds the fields of a Logon message as a decoder's toEncoder sets them.
 */
public class LogonEncoder implements Encoder
{
    int encryptMethod;
    int heartBtInt;
    int rawDataLength;
    byte[] rawData;
    boolean resetSeqNumFlag;
    int nextExpectedMsgSeqNum;
    int maxMessageSize;
    boolean testMessageIndicator;
    char[] username;
    char[] password;
    int cancelOnDisconnectType;
    int cODTimeoutWindow;

    /**
     * After reset, the integer fields read 0, so a field that was never set cannot be told apart
     * from one set to 0.
     */
    public void reset()
    {
        encryptMethod = 0;
        heartBtInt = 0;
        rawDataLength = 0;
        rawData = null;
        resetSeqNumFlag = false;
        nextExpectedMsgSeqNum = 0;
        maxMessageSize = 0;
        testMessageIndicator = false;
        username = null;
        password = null;
        cancelOnDisconnectType = 0;
        cODTimeoutWindow = 0;
    }

    public void encryptMethod(final int value)
    {
        encryptMethod = value;
    }

    public void heartBtInt(final int value)
    {
        heartBtInt = value;
    }

    public void rawDataLength(final int value)
    {
        rawDataLength = value;
    }

    public void rawDataAsCopy(final byte[] value, final int offset, final int length)
    {
        // The copy covers offset up to offset + length: offset 2 and length 3 copy indexes 2, 3
        // and 4. A negative length throws IllegalArgumentException, and a range past the end is
        // padded with zero bytes.
        rawData = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void resetSeqNumFlag(final boolean value)
    {
        resetSeqNumFlag = value;
    }

    public void nextExpectedMsgSeqNum(final int value)
    {
        nextExpectedMsgSeqNum = value;
    }

    public void maxMessageSize(final int value)
    {
        maxMessageSize = value;
    }

    public void testMessageIndicator(final boolean value)
    {
        testMessageIndicator = value;
    }

    public void username(final char[] value, final int offset, final int length)
    {
        // This keeps a separate char copy, so clearing the caller's array afterwards does not
        // clear this field.
        username = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void password(final char[] value, final int offset, final int length)
    {
        password = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void cancelOnDisconnectType(final int value)
    {
        cancelOnDisconnectType = value;
    }

    public void cODTimeoutWindow(final int value)
    {
        cODTimeoutWindow = value;
    }
}
