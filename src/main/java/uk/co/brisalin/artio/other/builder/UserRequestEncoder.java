package uk.co.brisalin.artio.other.builder;

import uk.co.brisalin.artio.builder.Encoder;

/**
 * Holds the fields of a UserRequest message as a decoder's toEncoder sets them.
 */
public class UserRequestEncoder implements Encoder
{
    char[] userRequestID;
    int userRequestIDOffset;
    int userRequestIDLength;
    int userRequestType;
    char[] username;
    int usernameOffset;
    int usernameLength;
    char[] password;
    int passwordOffset;
    int passwordLength;
    char[] newPassword;
    int newPasswordOffset;
    int newPasswordLength;

    public void reset()
    {
        userRequestID = null;
        userRequestIDOffset = 0;
        userRequestIDLength = 0;
        userRequestType = 0;
        username = null;
        usernameOffset = 0;
        usernameLength = 0;
        password = null;
        passwordOffset = 0;
        passwordLength = 0;
        newPassword = null;
        newPasswordOffset = 0;
        newPasswordLength = 0;
    }

    public void userRequestID(final char[] value, final int offset, final int length)
    {
        userRequestID = value;
        userRequestIDOffset = offset;
        userRequestIDLength = length;
    }

    public void userRequestType(final int value)
    {
        userRequestType = value;
    }

    public void username(final char[] value, final int offset, final int length)
    {
        username = value;
        usernameOffset = offset;
        usernameLength = length;
    }

    public void password(final char[] value, final int offset, final int length)
    {
        password = value;
        passwordOffset = offset;
        passwordLength = length;
    }

    public void newPassword(final char[] value, final int offset, final int length)
    {
        newPassword = value;
        newPasswordOffset = offset;
        newPasswordLength = length;
    }
}
