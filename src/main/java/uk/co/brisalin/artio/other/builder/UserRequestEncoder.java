/*
 * Keeps copies of the UserRequest fields that a decoder's toEncoder passes in. Each char setter
 * copies its slice of the caller's array, and reset returns every field to its empty state so the
 * object can be filled again.
 */
package uk.co.brisalin.artio.other.builder;

import java.util.Arrays;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a UserRequest message as a decoder's toEncoder sets them.
 */
public class UserRequestEncoder implements Encoder
{
    char[] userRequestID;
    int userRequestType;
    char[] username;
    char[] password;
    char[] newPassword;

    public void reset()
    {
        userRequestID = null;
        // Zero matches none of the UserRequestType codes, so UserRequestType.decode(0) gives
        // NULL_VAL.
        userRequestType = 0;
        username = null;
        password = null;
        newPassword = null;
    }

    public void userRequestID(final char[] value, final int offset, final int length)
    {
        // Copies value[offset, offset + length) into a new array, so later writes to the caller's
        // buffer do not reach this field; for "xuserx" with offset 1 and length 4 it keeps "user".
        // An offset past the array's end throws, and a range past the end is padded with zero
        // chars.
        userRequestID = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void userRequestType(final int value)
    {
        userRequestType = value;
    }

    public void username(final char[] value, final int offset, final int length)
    {
        username = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void password(final char[] value, final int offset, final int length)
    {
        password = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void newPassword(final char[] value, final int offset, final int length)
    {
        newPassword = Arrays.copyOfRange(value, offset, offset + length);
    }
}
