/*
 * Decodes one UserRequest message from an ASCII tag=value buffer, where each field ends with the
 * byte 1, and exposes its five body fields through accessors. decode first lets the header decoder
 * consume its fields, then walks the body, keeping a char copy plus the buffer offset and length
 * of each known tag, and hands the remaining fields to the trailer decoder. When codec validation
 * is on, decode also notes empty, repeated, missing and unknown tags in the inherited invalidTagId
 * and rejectReason, which validate then checks in a fixed order. decode never clears earlier
 * values itself, so reset must run between messages; appendTo and toEncoder read the decoded
 * fields back out.
 */
package uk.co.brisalin.artio.other.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownEnumValue;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractUserRequestDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.UserRequestType;
import uk.co.brisalin.artio.other.builder.UserRequestEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class UserRequestDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractUserRequestDecoder
{
    /**
     * Holds 923, 924 and 553 only when validation is enabled and stays empty otherwise; each
     * decode copies it into missingRequiredFields.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(6);

    /**
     * Tags already seen in the current decode; a failed add marks a repeated tag.
     */
    private final IntHashSet alreadyVisitedFields;

    /**
     * Filled only when unknown-field rejection is on, with tags the switch does not handle that
     * are not trailer-required; validate reports just one of them.
     */
    private final IntHashSet unknownFields;

    /**
     * Starts each decode as a copy of REQUIRED_FIELDS, and each parsed tag is removed, so whatever
     * is left at the end was never seen.
     */
    private final IntHashSet missingRequiredFields;

    public static final long MESSAGE_TYPE = 17730L;

    public static final String MESSAGE_TYPE_AS_STRING = "BE";

    public UserRequestDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(923);
            REQUIRED_FIELDS.add(924);
            REQUIRED_FIELDS.add(553);
        }
        this.alreadyVisitedFields = new IntHashSet(10);
        this.unknownFields = new IntHashSet(10);
        this.missingRequiredFields = new IntHashSet(6);
        // Lists header, body and trailer tags this message type may carry; nothing in this class
        // reads it.
        this.messageFields = new IntHashSet(44);
        this.messageFields.add(8);
        this.messageFields.add(9);
        this.messageFields.add(35);
        this.messageFields.add(49);
        this.messageFields.add(56);
        this.messageFields.add(34);
        this.messageFields.add(50);
        this.messageFields.add(142);
        this.messageFields.add(57);
        this.messageFields.add(143);
        this.messageFields.add(43);
        this.messageFields.add(97);
        this.messageFields.add(52);
        this.messageFields.add(122);
        this.messageFields.add(369);
        this.messageFields.add(999);
        this.messageFields.add(923);
        this.messageFields.add(924);
        this.messageFields.add(553);
        this.messageFields.add(554);
        this.messageFields.add(925);
        this.messageFields.add(10);
        // The trailer is built first because the header decoder's constructor takes it.
        this.trailer = new TrailerDecoder();
        this.header = new HeaderDecoder(this.trailer);
        // decode stores back whatever array getChars returns, so these one-char arrays are only
        // starting buffers.
        this.userRequestID = new char[1];
        this.userRequestIDWrapper = new CharArrayWrapper();
        // Integer.MIN_VALUE stands for "not decoded yet"; resetUserRequestType restores it.
        this.userRequestType = Integer.MIN_VALUE;
        this.userRequestTypeWrapper = new CharArrayWrapper();
        this.username = new char[1];
        this.usernameWrapper = new CharArrayWrapper();
        this.password = new char[1];
        this.passwordWrapper = new CharArrayWrapper();
        this.newPassword = new char[1];
        this.newPasswordWrapper = new CharArrayWrapper();
    }

    public boolean validate()
    {
        // A reject reason recorded by decode takes priority, and only the first failure found is
        // reported, because each branch returns at once.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // Picks one of two reasons depending on whether the tag appears in
            // Constants.ALL_FIELDS.
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId)?2:0;
            return false;
        }
        if (!header.validate())
        {
            invalidTagId = header.invalidTagId();
            rejectReason = header.rejectReason();
            return false;
        }
        if (!trailer.validate())
        {
            invalidTagId = trailer.invalidTagId();
            rejectReason = trailer.rejectReason();
            return false;
        }
        // Only one missing tag is reported, the first the set's iterator yields, which need not be
        // the first in tag order.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }
        // The enum check runs only when unknown enum rejection is on, and it tests whatever value
        // tag 924 left, including the Integer.MIN_VALUE default.
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED)
        {
            if (!UserRequestType.isValid(userRequestType()))
            {
                invalidTagId = 924;
                rejectReason = 5;
                return false;
            }
        }
        return true;
    }

    /**
     * Char and US-ASCII byte forms of the message type string, computed once when the class loads.
     */
    public static final char[] MESSAGE_TYPE_CHARS = UserRequestDecoder.MESSAGE_TYPE_AS_STRING.toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = UserRequestDecoder.MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;

    private final HeaderDecoder header;

    /**
     * May be longer than the value; userRequestIDLength says how many leading chars are valid.
     */
    private char[] userRequestID;

    /**
     * Offset into the buffer of the last decode, used by the AsciiSequenceView accessor.
     */
    private int userRequestIDOffset;

    private int userRequestIDLength;

    private final CharArrayWrapper userRequestIDWrapper;

    private int userRequestType;

    private final CharArrayWrapper userRequestTypeWrapper;

    private char[] username;

    private int usernameOffset;

    private int usernameLength;

    private final CharArrayWrapper usernameWrapper;

    private char[] password;

    /**
     * Set only when tag 554 is parsed and cleared only by resetPassword, so it carries over
     * between decodes unless reset runs.
     */
    private boolean hasPassword;

    private int passwordOffset;

    private int passwordLength;

    private final CharArrayWrapper passwordWrapper;

    private char[] newPassword;

    private boolean hasNewPassword;

    private int newPasswordOffset;

    private int newPasswordLength;

    private final CharArrayWrapper newPasswordWrapper;

    public TrailerDecoder trailer()
    {
        return this.trailer;
    }

    public HeaderDecoder header()
    {
        return this.header;
    }

    /* [UserRequestID = 923] */

    public char[] userRequestID()
    {
        return this.userRequestID;
    }

    public int userRequestIDLength()
    {
        return this.userRequestIDLength;
    }

    public String userRequestIDAsString()
    {
        // Builds the string from the first userRequestIDLength chars only, ignoring leftover chars
        // from longer earlier values.
        return new String(this.userRequestID, 0, this.userRequestIDLength);
    }

    public void userRequestID(final AsciiSequenceView view)
    {
        // Wraps the buffer from the last decode without copying, so it needs that buffer to still
        // hold the message; after reset the buffer field is null.
        view.wrap(this.buffer, this.userRequestIDOffset, this.userRequestIDLength);
    }

    /* [UserRequestType = 924] */

    public int userRequestType()
    {
        return this.userRequestType;
    }

    public UserRequestType userRequestTypeAsEnum()
    {
        // Maps the stored int to the enum through UserRequestType.decode.
        return UserRequestType.decode(this.userRequestType);
    }

    /* [Username = 553] */

    public char[] username()
    {
        return this.username;
    }

    public int usernameLength()
    {
        return this.usernameLength;
    }

    public String usernameAsString()
    {
        return new String(this.username, 0, this.usernameLength);
    }

    public void username(final AsciiSequenceView view)
    {
        view.wrap(this.buffer, this.usernameOffset, this.usernameLength);
    }

    /* [Password = 554] */

    public char[] password()
    {
        // Absent optional fields throw here, while passwordAsString returns null instead.
        if (!this.hasPassword)
        {
            throw new IllegalArgumentException("No value for optional field: Password");
        }
        return this.password;
    }

    public boolean hasPassword()
    {
        return this.hasPassword;
    }

    public int passwordLength()
    {
        if (!this.hasPassword)
        {
            throw new IllegalArgumentException("No value for optional field: Password");
        }
        return this.passwordLength;
    }

    public String passwordAsString()
    {
        return this.hasPassword?new String(this.password, 0, this.passwordLength):null;
    }

    public void password(final AsciiSequenceView view)
    {
        if (!this.hasPassword)
        {
            throw new IllegalArgumentException("No value for optional field: Password");
        }
        view.wrap(this.buffer, this.passwordOffset, this.passwordLength);
    }

    /* [NewPassword = 925] */

    public char[] newPassword()
    {
        if (!this.hasNewPassword)
        {
            throw new IllegalArgumentException("No value for optional field: NewPassword");
        }
        return this.newPassword;
    }

    public boolean hasNewPassword()
    {
        return this.hasNewPassword;
    }

    public int newPasswordLength()
    {
        if (!this.hasNewPassword)
        {
            throw new IllegalArgumentException("No value for optional field: NewPassword");
        }
        return this.newPasswordLength;
    }

    public String newPasswordAsString()
    {
        return this.hasNewPassword?new String(this.newPassword, 0, this.newPasswordLength):null;
    }

    public void newPassword(final AsciiSequenceView view)
    {
        if (!this.hasNewPassword)
        {
            throw new IllegalArgumentException("No value for optional field: NewPassword");
        }
        view.wrap(this.buffer, this.newPasswordOffset, this.newPasswordLength);
    }

    /**
     * Decodes the header first, then the body fields, then the trailer, and in the normal case
     * returns the byte count consumed from offset. For example, "923=AB" followed by byte 1
     * starting at position 10 gives '=' at 13, value offset 14, field end 16, value length 2, and
     * the next field starts at 17.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Refreshing the working sets here is what lets one instance validate one message
            // after another.
            this.missingRequiredFields.copy(REQUIRED_FIELDS);
            this.alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        int position = offset;
        final int end = position + length;
        // The header decoder returns how many bytes it consumed, which moves position to the first
        // body field.
        position += this.header.decode(buffer, position, length);
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                // Without another '=' the loop stops and the trailer is not decoded.
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // A field with no terminating byte 1 sets a reject reason and breaks out, but the
            // trailer decoder still runs on the rest.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if ((endOfField == -1) || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These checks run in sequence, so a later one overwrites an earlier one: an empty
                // repeated tag ends up with the duplicate reason, not the empty-value one.
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    rejectReason = 0;
                }
                else if (valueLength == 0)
                {
                    invalidTagId = tag;
                    rejectReason = 4;
                }
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13;
                }
                // Removing a tag that is not required does nothing, so this runs for every tag.
                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }
            switch (tag)
            {
                case 923:
                    this.userRequestID = buffer.getChars(this.userRequestID, valueOffset, valueLength);
                    this.userRequestIDOffset = valueOffset;
                    this.userRequestIDLength = valueLength;
                    break;

                case 924:
                    // Parses the digits between the value offset and the field end, passing the
                    // tag and validation flag along to getInt.
                    this.userRequestType = getInt(buffer, valueOffset, endOfField, 924, Validation.CODEC_VALIDATION_ENABLED);
                    break;

                case 553:
                    this.username = buffer.getChars(this.username, valueOffset, valueLength);
                    this.usernameOffset = valueOffset;
                    this.usernameLength = valueLength;
                    break;

                case 554:
                    this.hasPassword = true;
                    this.password = buffer.getChars(this.password, valueOffset, valueLength);
                    this.passwordOffset = valueOffset;
                    this.passwordLength = valueLength;
                    break;

                case 925:
                    this.hasNewPassword = true;
                    this.newPassword = buffer.getChars(this.newPassword, valueOffset, valueLength);
                    this.newPasswordOffset = valueOffset;
                    this.newPasswordLength = valueLength;
                    break;

                // A tag this body does not know, or a trailer tag, reaches this branch.
                default:
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        // With unknown-field rejection off, unknown tags are dropped from the
                        // visited set, so repeats of them are not flagged as duplicates.
                        alreadyVisitedFields.remove(tag);
                    }
                    else
                    {
                        if (!trailer.REQUIRED_FIELDS.contains(tag))
                        {
                            unknownFields.add(tag);
                        }
                    }
                    // Position still points at the start of this field, so the trailer decoder
                    // reads it too; with rejection off, only a trailer-required tag ends the body
                    // and other unknown tags are skipped.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += this.trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }
            // Moves past the byte 1 ending this field; the guard only lets position move forward.
            if (position < (endOfField + 1))
            {
                position = endOfField + 1;
            }
        }
        // Reached once the body runs to end or a malformed field breaks the loop.
        position += this.trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    public void reset()
    {
        this.header.reset();
        this.trailer.reset();
        resetMessage();
        // Nulling the buffer means the AsciiSequenceView accessors must not be used until the next
        // decode.
        buffer = null;
        // The validation sets and reason fields are cleared only when validation is enabled,
        // matching when decode fills them.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            invalidTagId = -1;
            rejectReason = -1;
            missingRequiredFields.clear();
            unknownFields.clear();
            alreadyVisitedFields.clear();
        }
    }

    /**
     * Clears the body fields only, leaving header, trailer and validation state alone; the char
     * arrays are kept for reuse.
     */
    public void resetMessage()
    {
        resetUserRequestID();
        resetUserRequestType();
        resetUsername();
        resetPassword();
        resetNewPassword();
    }

    public void resetUserRequestID()
    {
        this.userRequestIDOffset = 0;
        this.userRequestIDLength = 0;
    }

    public void resetUserRequestType()
    {
        this.userRequestType = Integer.MIN_VALUE;
    }

    public void resetUsername()
    {
        this.usernameOffset = 0;
        this.usernameLength = 0;
    }

    /**
     * Only the flag is cleared; the old chars stay in the array, but the accessors now throw.
     */
    public void resetPassword()
    {
        this.hasPassword = false;
    }

    public void resetNewPassword()
    {
        this.hasNewPassword = false;
    }

    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    public StringBuilder appendTo(final StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    /**
     * Writes a JSON-like view indented by level, nests the header one level deeper, writes the
     * optional fields only when present, and indents the closing brace one level less.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"UserRequest\",\n");
        builder.append("  \"header\": ");
        this.header.appendTo(builder, level + 1);
        builder.append('\n');
        CodecUtil.indent(builder, level);
        builder.append("\"UserRequestID\": \"");
        builder.append(this.userRequestID(), 0, this.userRequestIDLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"UserRequestType\": \"");
        // Printed as the raw int in quotes, so an undecoded type shows as Integer.MIN_VALUE.
        builder.append(this.userRequestType);
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Username\": \"");
        builder.append(this.username(), 0, this.usernameLength());
        builder.append("\",\n");
        if (this.hasPassword())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Password\": \"");
            builder.append(this.password(), 0, this.passwordLength());
            builder.append("\",\n");
        }
        if (this.hasNewPassword())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"NewPassword\": \"");
            builder.append(this.newPassword(), 0, this.newPasswordLength());
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public UserRequestEncoder toEncoder(final Encoder encoder)
    {
        // The cast throws ClassCastException when the encoder is not a UserRequestEncoder.
        return toEncoder((UserRequestEncoder)encoder);
    }

    public UserRequestEncoder toEncoder(final UserRequestEncoder encoder)
    {
        // Resetting first stops values left in a reused encoder from leaking into the copy;
        // optional fields are then set only when present.
        encoder.reset();
        encoder.userRequestID(this.userRequestID(), 0, this.userRequestIDLength());
        encoder.userRequestType(this.userRequestType());
        encoder.username(this.username(), 0, this.usernameLength());
        if (this.hasPassword())
        {
            encoder.password(this.password(), 0, this.passwordLength());
        }
        if (this.hasNewPassword())
        {
            encoder.newPassword(this.newPassword(), 0, this.newPasswordLength());
        }
        return encoder;
    }
}
