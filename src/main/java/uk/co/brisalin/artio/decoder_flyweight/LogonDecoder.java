/*
 * Decodes a FIX Logon message (type A) in place from a caller's AsciiBuffer and exposes its fields
 * through getters. decode() hands the first bytes to HeaderDecoder, walks the body's tag=value
 * fields that end in a byte 1 separator, and passes whatever follows to TrailerDecoder. For most
 * body fields it records only an offset, a length and a has flag; the int and text getters parse
 * or copy from the buffer when they are called. While decoding, it also fills per-message sets of
 * missing, unknown and repeated tags. validate() later reduces those sets and the header and
 * trailer results to one invalidTagId and rejectReason. decode() does not call resetMessage(), so
 * call reset() before reusing an instance for the next message.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.CancelOnDisconnectType;
import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.EncryptMethod;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.LogonEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownEnumValue;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractLogonDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Works as a flyweight: decode() keeps a reference to the buffer it is given, so the getters,
 * toString() and toEncoder() read that buffer's bytes and give meaningful results only while those
 * bytes are unchanged.
 */
@SuppressWarnings("unused")
public class LogonDecoder extends CommonDecoderImpl implements MessageDecoder, AbstractLogonDecoder
{
    /**
     * Holds the message type character 'A' widened to a long, which is the value carried in tag 35
     * for this message.
     */
    public static final long MESSAGE_TYPE = 'A';
    public static final String MESSAGE_TYPE_AS_STRING = "A";

    /**
     * Character and ASCII byte forms of the same one-letter type string, built once when the class
     * loads.
     */
    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Despite its constant-style name, this set belongs to each instance and is filled only when
     * codec validation is enabled. With validation off it stays empty, so decode() never reports a
     * missing field.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(4);
    public final IntHashSet messageFields = new IntHashSet(56);

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Tags 98 and 108 are the two body fields that have no has flag, which is why they are
            // the ones required here.
            REQUIRED_FIELDS.add(98);
            REQUIRED_FIELDS.add(108);
        }
    }

    {
        // Lists every tag this message type knows, including tags such as 8, 35 and 10 that the
        // body switch in decode() has no case for.
        messageFields.add(8);
        messageFields.add(9);
        messageFields.add(35);
        messageFields.add(49);
        messageFields.add(56);
        messageFields.add(34);
        messageFields.add(50);
        messageFields.add(142);
        messageFields.add(57);
        messageFields.add(143);
        messageFields.add(43);
        messageFields.add(97);
        messageFields.add(52);
        messageFields.add(122);
        messageFields.add(369);
        messageFields.add(98);
        messageFields.add(108);
        messageFields.add(95);
        messageFields.add(96);
        messageFields.add(141);
        messageFields.add(789);
        messageFields.add(383);
        messageFields.add(464);
        messageFields.add(553);
        messageFields.add(554);
        messageFields.add(35002);
        messageFields.add(35003);
        messageFields.add(10);
    }

    /**
     * alreadyVisitedFields finds repeated tags, unknownFields collects body tags that have no case
     * in decode(), and missingRequiredFields starts each decode as a copy of REQUIRED_FIELDS and
     * shrinks as tags are seen.
     */
    private final IntHashSet alreadyVisitedFields = new IntHashSet(24);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(4);

    private final TrailerDecoder trailer = new TrailerDecoder();

    /**
     * The header decoder is built around the same trailer instance that this decoder exposes.
     */
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    /**
     * Integer.MIN_VALUE means no value has been parsed yet. A required int field has no has flag,
     * so when its tag is absent its length stays 0 and the getter returns this sentinel.
     */
    private int encryptMethod = Integer.MIN_VALUE;
    private int encryptMethodOffset;
    private int encryptMethodLength;
    private final CharArrayWrapper encryptMethodWrapper = new CharArrayWrapper();
    private int heartBtInt = Integer.MIN_VALUE;
    private int heartBtIntOffset;
    private int heartBtIntLength;
    private int rawDataLength = Integer.MIN_VALUE;
    private boolean hasRawDataLength;
    private int rawDataLengthOffset;
    private int rawDataLengthLength;
    /**
     * The rawData, username and password getters store back whatever array getBytes or getChars
     * returns, so these one-element arrays are only starting values.
     */
    private byte[] rawData = new byte[1];
    private boolean hasRawData;
    private int rawDataOffset;
    private boolean resetSeqNumFlag;
    private boolean hasResetSeqNumFlag;
    private int nextExpectedMsgSeqNum = Integer.MIN_VALUE;
    private boolean hasNextExpectedMsgSeqNum;
    private int nextExpectedMsgSeqNumOffset;
    private int nextExpectedMsgSeqNumLength;
    private int maxMessageSize = Integer.MIN_VALUE;
    private boolean hasMaxMessageSize;
    private int maxMessageSizeOffset;
    private int maxMessageSizeLength;
    private boolean testMessageIndicator;
    private boolean hasTestMessageIndicator;
    private char[] username = new char[1];
    private boolean hasUsername;
    private int usernameOffset;
    private int usernameLength;
    private final CharArrayWrapper usernameWrapper = new CharArrayWrapper();
    private char[] password = new char[1];
    private boolean hasPassword;
    private int passwordOffset;
    private int passwordLength;
    private final CharArrayWrapper passwordWrapper = new CharArrayWrapper();
    private int cancelOnDisconnectType = Integer.MIN_VALUE;
    private boolean hasCancelOnDisconnectType;
    private int cancelOnDisconnectTypeOffset;
    private int cancelOnDisconnectTypeLength;
    private final CharArrayWrapper cancelOnDisconnectTypeWrapper = new CharArrayWrapper();
    private int cODTimeoutWindow = Integer.MIN_VALUE;
    private boolean hasCODTimeoutWindow;
    private int cODTimeoutWindowOffset;
    private int cODTimeoutWindowLength;

    public TrailerDecoder trailer()
    {
        return trailer;
    }

    public HeaderDecoder header()
    {
        return header;
    }

    /**
     * Re-parses the digits at the recorded slice on every call while a buffer is attached and tag
     * 98 was seen, and caches the result. It passes its tag number and the validation switch to
     * getIntFlyweight. When the tag is absent, or after reset(), it returns Integer.MIN_VALUE.
     */
    public int encryptMethod()
    {
        if (buffer != null && encryptMethodLength > 0)
        {
            encryptMethod = getIntFlyweight(buffer, this.encryptMethodOffset, this.encryptMethodLength, 98, Validation.CODEC_VALIDATION_ENABLED);
        }
        return encryptMethod;
    }

    public int encryptMethodLength()
    {
        return encryptMethodLength;
    }

    /**
     * Goes through encryptMethod(), so the enum comes from a fresh parse of the buffer, not from a
     * stored value.
     */
    public EncryptMethod encryptMethodAsEnum()
    {
        return EncryptMethod.decode(encryptMethod());
    }

    public int heartBtInt()
    {
        if (buffer != null && heartBtIntLength > 0)
        {
            heartBtInt = getIntFlyweight(buffer, this.heartBtIntOffset, this.heartBtIntLength, 108, Validation.CODEC_VALIDATION_ENABLED);
        }
        return heartBtInt;
    }

    public int heartBtIntLength()
    {
        return heartBtIntLength;
    }

    /**
     * Throws when tag 95 was not seen. Otherwise it parses the slice and stores the result in the
     * rawDataLength field, which rawData() and decode() case 96 depend on.
     */
    public int rawDataLength()
    {
        if (!hasRawDataLength)
        {
            throw new IllegalArgumentException(
                "No value for optional field: RawDataLength");
        }
        if (buffer != null && rawDataLengthLength > 0)
        {
            rawDataLength = getIntFlyweight(buffer, this.rawDataLengthOffset, this.rawDataLengthLength, 95, Validation.CODEC_VALIDATION_ENABLED);
        }
        return rawDataLength;
    }

    public boolean hasRawDataLength()
    {
        return hasRawDataLength;
    }

    public int rawDataLengthLength()
    {
        if (!hasRawDataLength)
        {
            throw new IllegalArgumentException(
                "No value for optional field: RawDataLength");
        }
        return rawDataLengthLength;
    }

    /**
     * Copies rawDataLength bytes, using the field last set by rawDataLength() rather than calling
     * it again. decode() sets that field when it reaches tag 96, so the copy length matches the
     * length that decode() checked.
     */
    public byte[] rawData()
    {
        if (!hasRawData)
        {
            throw new IllegalArgumentException(
                "No value for optional field: RawData");
        }
        if (buffer != null && rawDataLength > 0)
        {
            rawData = buffer.getBytes(rawData, this.rawDataOffset, rawDataLength);
        }
        return rawData;
    }

    public boolean hasRawData()
    {
        return hasRawData;
    }

    /**
     * Unlike the int fields, this boolean is parsed once inside decode(), so it does not depend on
     * the buffer staying attached.
     */
    public boolean resetSeqNumFlag()
    {
        if (!hasResetSeqNumFlag)
        {
            throw new IllegalArgumentException(
                "No value for optional field: ResetSeqNumFlag");
        }
        return resetSeqNumFlag;
    }

    public boolean hasResetSeqNumFlag()
    {
        return hasResetSeqNumFlag;
    }

    public int nextExpectedMsgSeqNum()
    {
        if (!hasNextExpectedMsgSeqNum)
        {
            throw new IllegalArgumentException(
                "No value for optional field: NextExpectedMsgSeqNum");
        }
        if (buffer != null && nextExpectedMsgSeqNumLength > 0)
        {
            nextExpectedMsgSeqNum = getIntFlyweight(buffer, this.nextExpectedMsgSeqNumOffset, this.nextExpectedMsgSeqNumLength, 789, Validation.CODEC_VALIDATION_ENABLED);
        }
        return nextExpectedMsgSeqNum;
    }

    public boolean hasNextExpectedMsgSeqNum()
    {
        return hasNextExpectedMsgSeqNum;
    }

    public int nextExpectedMsgSeqNumLength()
    {
        if (!hasNextExpectedMsgSeqNum)
        {
            throw new IllegalArgumentException(
                "No value for optional field: NextExpectedMsgSeqNum");
        }
        return nextExpectedMsgSeqNumLength;
    }

    public int maxMessageSize()
    {
        if (!hasMaxMessageSize)
        {
            throw new IllegalArgumentException(
                "No value for optional field: MaxMessageSize");
        }
        if (buffer != null && maxMessageSizeLength > 0)
        {
            maxMessageSize = getIntFlyweight(buffer, this.maxMessageSizeOffset, this.maxMessageSizeLength, 383, Validation.CODEC_VALIDATION_ENABLED);
        }
        return maxMessageSize;
    }

    public boolean hasMaxMessageSize()
    {
        return hasMaxMessageSize;
    }

    public int maxMessageSizeLength()
    {
        if (!hasMaxMessageSize)
        {
            throw new IllegalArgumentException(
                "No value for optional field: MaxMessageSize");
        }
        return maxMessageSizeLength;
    }

    public boolean testMessageIndicator()
    {
        if (!hasTestMessageIndicator)
        {
            throw new IllegalArgumentException(
                "No value for optional field: TestMessageIndicator");
        }
        return testMessageIndicator;
    }

    public boolean hasTestMessageIndicator()
    {
        return hasTestMessageIndicator;
    }

    /**
     * Copies the characters into the stored array on every call. Read the result together with
     * usernameLength(), as appendTo() and toEncoder() do.
     */
    public char[] username()
    {
        if (!hasUsername)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Username");
        }
        if (buffer != null && usernameLength > 0)
        {
            username = buffer.getChars(username, this.usernameOffset, this.usernameLength);
        }
        return username;
    }

    public boolean hasUsername()
    {
        return hasUsername;
    }

    public int usernameLength()
    {
        if (!hasUsername)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Username");
        }
        return usernameLength;
    }

    /**
     * Returns null for an absent Username instead of throwing as the other Username getters do,
     * and builds a new String from the buffer slice on each call.
     */
    public String usernameAsString()
    {
        return hasUsername ? buffer.getStringWithoutLengthAscii(this.usernameOffset, this.usernameLength) : null;
    }

    /**
     * Points the caller's view at the username bytes inside the decoded buffer, which avoids a
     * char[] copy. The view reflects whatever those buffer bytes hold while it is in use.
     */
    public void username(final AsciiSequenceView view)
    {
        if (!hasUsername)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Username");
        }
        view.wrap(buffer, this.usernameOffset, this.usernameLength);
    }

    /**
     * Follows the same copy-on-call rule as username(); pair the result with passwordLength().
     */
    public char[] password()
    {
        if (!hasPassword)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Password");
        }
        if (buffer != null && passwordLength > 0)
        {
            password = buffer.getChars(password, this.passwordOffset, this.passwordLength);
        }
        return password;
    }

    public boolean hasPassword()
    {
        return hasPassword;
    }

    public int passwordLength()
    {
        if (!hasPassword)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Password");
        }
        return passwordLength;
    }

    public String passwordAsString()
    {
        return hasPassword ? buffer.getStringWithoutLengthAscii(this.passwordOffset, this.passwordLength) : null;
    }

    public void password(final AsciiSequenceView view)
    {
        if (!hasPassword)
        {
            throw new IllegalArgumentException(
                "No value for optional field: Password");
        }
        view.wrap(buffer, this.passwordOffset, this.passwordLength);
    }

    /**
     * Parses tag 35002 from the buffer on each call and throws when the field is absent.
     */
    public int cancelOnDisconnectType()
    {
        if (!hasCancelOnDisconnectType)
        {
            throw new IllegalArgumentException(
                "No value for optional field: CancelOnDisconnectType");
        }
        if (buffer != null && cancelOnDisconnectTypeLength > 0)
        {
            cancelOnDisconnectType = getIntFlyweight(buffer, this.cancelOnDisconnectTypeOffset, this.cancelOnDisconnectTypeLength, 35002, Validation.CODEC_VALIDATION_ENABLED);
        }
        return cancelOnDisconnectType;
    }

    public boolean hasCancelOnDisconnectType()
    {
        return hasCancelOnDisconnectType;
    }

    public int cancelOnDisconnectTypeLength()
    {
        if (!hasCancelOnDisconnectType)
        {
            throw new IllegalArgumentException(
                "No value for optional field: CancelOnDisconnectType");
        }
        return cancelOnDisconnectTypeLength;
    }

    /**
     * Returns CancelOnDisconnectType.NULL_VAL for an absent field instead of throwing, so callers
     * can map it without calling the has method first.
     */
    public CancelOnDisconnectType cancelOnDisconnectTypeAsEnum()
    {
        if (!hasCancelOnDisconnectType)
        {
            return CancelOnDisconnectType.NULL_VAL;
        }
        return CancelOnDisconnectType.decode(cancelOnDisconnectType());
    }

    public int cODTimeoutWindow()
    {
        if (!hasCODTimeoutWindow)
        {
            throw new IllegalArgumentException(
                "No value for optional field: CODTimeoutWindow");
        }
        if (buffer != null && cODTimeoutWindowLength > 0)
        {
            cODTimeoutWindow = getIntFlyweight(buffer, this.cODTimeoutWindowOffset, this.cODTimeoutWindowLength, 35003, Validation.CODEC_VALIDATION_ENABLED);
        }
        return cODTimeoutWindow;
    }

    public boolean hasCODTimeoutWindow()
    {
        return hasCODTimeoutWindow;
    }

    public int cODTimeoutWindowLength()
    {
        if (!hasCODTimeoutWindow)
        {
            throw new IllegalArgumentException(
                "No value for optional field: CODTimeoutWindow");
        }
        return cODTimeoutWindowLength;
    }

    /**
     * These always return true, telling callers that use the AbstractLogonDecoder interface that
     * this decoder carries the username, password and cancel-on-disconnect fields.
     */
    public boolean supportsUsername()
    {
        return true;
    }

    public boolean supportsPassword()
    {
        return true;
    }

    public boolean supportsCancelOnDisconnectType()
    {
        return true;
    }

    public boolean supportsCODTimeoutWindow()
    {
        return true;
    }

    /**
     * Reports only the first problem it finds, in this order: a reject already set during decode,
     * an unknown tag (when unknown-field rejection is on), the header, the trailer, a missing
     * required tag (reason 1), then enum values (reason 5). For example, with rejection on, a
     * message that lacks tag 108 and carries an unknown tag 9999 reports 9999 with reason 0 or 2,
     * depending on whether Constants.ALL_FIELDS contains that tag.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }
        // Only the first element of each set is read, so when several tags are missing or unknown,
        // hash-set order decides which single tag is reported.
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ? 2 : 0;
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
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }
        // EncryptMethod is required, so its value is checked whenever enum rejection is on.
        // CancelOnDisconnectType is checked only when it is present, because its getter throws
        // otherwise.
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !(EncryptMethod.isValid(encryptMethod())))
        {
            invalidTagId = 98;
            rejectReason = 5;
            return false;
        }
        if (hasCancelOnDisconnectType && RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !(CancelOnDisconnectType.isValid(cancelOnDisconnectType())))
        {
            invalidTagId = 35002;
            rejectReason = 5;
            return false;
        }
        return true;
    }

    /**
     * Returns the number of bytes consumed from offset through the end of the trailer. Field
     * values are mostly left unparsed here; decode() records where each one sits so the getters
     * can read it later.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        // Required-field and duplicate tracking restart for each message. unknownFields and
        // rejectReason are not cleared here, only by reset(), so a reject from an earlier message
        // carries over unless reset() is called first.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // header.decode returns the number of bytes it consumed, which moves position to the first
        // body field.
        position += header.decode(buffer, position, length);
        while (position < end)
        {
            // When no '=' remains before end, body parsing stops and the current position is
            // returned without the trailer being decoded.
            int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // A value ends at the next byte 1. If none is found before end, the message gets
            // reason 5 and the loop breaks so that the trailer is still decoded.
            int endOfField = buffer.scan(equalsPosition + 1, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                this.rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            // Each field check overwrites invalidTagId and rejectReason, so a later bad field
            // replaces an earlier one. The duplicate check runs after the value checks: an empty
            // tag 35003 seen twice first sets reason 4 and then 13 on its second occurrence.
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                if (tag <= 0)
                {
                    this.invalidTagId = tag;
                    this.rejectReason = 0;
                }
                else if (valueLength == 0)
                {
                    this.invalidTagId = tag;
                    this.rejectReason = 4;
                }
                if (!alreadyVisitedFields.add(tag))
                {
                    this.invalidTagId = tag;
                    this.rejectReason = 13;
                }
                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }
            switch (tag)
            {
                case 95:
                {
                    // Only records the slice; the digits are parsed later, when tag 96 or a caller
                    // asks for rawDataLength().
                    hasRawDataLength = true;
                    {
                        rawDataLengthOffset = valueOffset;
                        rawDataLengthLength = valueLength;
                    }
                    break;
                }
                case 96:
                {
                    hasRawData = true;
                    {
                        rawDataOffset = valueOffset;
                    }
                    // The end of rawData comes from the earlier RawDataLength field
                    {
                        // Calls rawDataLength(), which throws IllegalArgumentException out of
                        // decode() if tag 95 was not seen earlier in the message.
                        final int rawDataFieldLength = rawDataLength();
                        // Raw data may contain byte 1, so its end comes from the declared length,
                        // not from the separator scan. For example, with 95=5 and a value of ab,
                        // byte 1, cd starting at offset 40, endOfField becomes 45, and the byte 1
                        // inside the data is skipped. A negative length, or one that runs past
                        // end, sets reason 5 on tag 95 and sends the rest of the message to the
                        // trailer.
                        if (rawDataFieldLength < 0 || rawDataFieldLength > end - rawDataOffset)
                        {
                            hasRawData = false;
                            this.invalidTagId = 95;
                            this.rejectReason = 5;
                            position += trailer.decode(buffer, position, end - position);
                            return position - offset;
                        }
                        endOfField = rawDataOffset + rawDataFieldLength;
                    }
                    break;
                }
                // Tags 98 and 108 set no has flag; the non-zero length recorded here is what marks
                // them as present.
                case 98:
                {
                    encryptMethodOffset = valueOffset;
                    encryptMethodLength = valueLength;
                    break;
                }
                case 108:
                {
                    heartBtIntOffset = valueOffset;
                    heartBtIntLength = valueLength;
                    break;
                }
                case 141:
                {
                    hasResetSeqNumFlag = true;
                    {
                        // getBoolean reads the value at valueOffset here, so the boolean is stored
                        // during decode rather than on access.
                        resetSeqNumFlag = buffer.getBoolean(valueOffset);
                    }
                    break;
                }
                case 383:
                {
                    hasMaxMessageSize = true;
                    {
                        maxMessageSizeOffset = valueOffset;
                        maxMessageSizeLength = valueLength;
                    }
                    break;
                }
                case 464:
                {
                    hasTestMessageIndicator = true;
                    {
                        testMessageIndicator = buffer.getBoolean(valueOffset);
                    }
                    break;
                }
                case 553:
                {
                    hasUsername = true;
                    {
                        usernameOffset = valueOffset;
                        usernameLength = valueLength;
                    }
                    break;
                }
                case 554:
                {
                    hasPassword = true;
                    {
                        passwordOffset = valueOffset;
                        passwordLength = valueLength;
                    }
                    break;
                }
                case 789:
                {
                    hasNextExpectedMsgSeqNum = true;
                    {
                        nextExpectedMsgSeqNumOffset = valueOffset;
                        nextExpectedMsgSeqNumLength = valueLength;
                    }
                    break;
                }
                case 35002:
                {
                    hasCancelOnDisconnectType = true;
                    {
                        cancelOnDisconnectTypeOffset = valueOffset;
                        cancelOnDisconnectTypeLength = valueLength;
                    }
                    break;
                }
                case 35003:
                {
                    hasCODTimeoutWindow = true;
                    {
                        cODTimeoutWindowOffset = valueOffset;
                        cODTimeoutWindowLength = valueLength;
                    }
                    break;
                }
                default:
                    // With unknown-field rejection off, an unknown tag is removed from
                    // alreadyVisitedFields so that repeats of it are never flagged as duplicates.
                    // With rejection on, it is recorded as unknown unless it is one of the
                    // trailer's required tags.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        this.alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        this.unknownFields.add(tag);
                    }
                    // Body parsing stops at the first unknown tag when rejection is on, or at any
                    // trailer-required tag. Because position still points at the start of that
                    // field, the trailer decodes it and everything after it.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }
            // Moves past the byte 1 separator. For example, a field 108=30 starting at 10 has '='
            // at 13 and byte 1 at 16, so the next field starts at 17. The guard keeps position
            // from moving backwards.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached when the loop runs out of fields or breaks on a field with no separator. The
        // trailer gets the remaining span, and the result is converted to a count relative to
        // offset.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Detaching the buffer makes the int getters skip parsing and return their stored values. The
     * invalidTagId and rejectReason reject state and the tracking sets are cleared only when codec
     * validation is enabled.
     */
    public void reset()
    {
        header.reset();
        trailer.reset();
        resetMessage();
        this.buffer = null;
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
     * Offsets and lengths of the optional fields are left as they are. They become unreachable
     * because each getter checks the cleared has flag first.
     */
    public void resetMessage()
    {
        resetEncryptMethod();
        resetHeartBtInt();
        resetRawDataLength();
        resetRawData();
        resetResetSeqNumFlag();
        resetNextExpectedMsgSeqNum();
        resetMaxMessageSize();
        resetTestMessageIndicator();
        resetUsername();
        resetPassword();
        resetCancelOnDisconnectType();
        resetCODTimeoutWindow();
    }

    /**
     * Required fields have no has flag, so clearing the length is what marks them absent and makes
     * encryptMethod() skip parsing.
     */
    public void resetEncryptMethod()
    {
        encryptMethodLength = 0;
        encryptMethod = Integer.MIN_VALUE;
    }

    public void resetHeartBtInt()
    {
        heartBtIntLength = 0;
        heartBtInt = Integer.MIN_VALUE;
    }

    public void resetRawDataLength()
    {
        hasRawDataLength = false;
    }

    public void resetRawData()
    {
        hasRawData = false;
    }

    public void resetResetSeqNumFlag()
    {
        hasResetSeqNumFlag = false;
    }

    public void resetNextExpectedMsgSeqNum()
    {
        hasNextExpectedMsgSeqNum = false;
    }

    public void resetMaxMessageSize()
    {
        hasMaxMessageSize = false;
    }

    public void resetTestMessageIndicator()
    {
        hasTestMessageIndicator = false;
    }

    public void resetUsername()
    {
        hasUsername = false;
    }

    public void resetPassword()
    {
        hasPassword = false;
    }

    public void resetCancelOnDisconnectType()
    {
        hasCancelOnDisconnectType = false;
    }

    public void resetCODTimeoutWindow()
    {
        hasCODTimeoutWindow = false;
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
     * Writes a JSON-like text with every value quoted as a string. The two required fields are
     * always written, as Integer.MIN_VALUE when absent, while optional fields are written only
     * when their has flag is set, so their throwing getters are never reached.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Logon\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        CodecUtil.indent(builder, level);
        builder.append("\"EncryptMethod\": \"");
        builder.append(encryptMethod());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"HeartBtInt\": \"");
        builder.append(heartBtInt());
        builder.append("\",\n");
        if (hasRawDataLength())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"RawDataLength\": \"");
            builder.append(rawDataLength());
            builder.append("\",\n");
        }
        if (hasRawData())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"RawData\": \"");
            // Raw data is written by CodecUtil.appendData with the parsed length, because the
            // bytes may include non-printable values such as byte 1.
            CodecUtil.appendData(builder, rawData(), rawDataLength());
            builder.append("\",\n");
        }
        if (hasResetSeqNumFlag())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"ResetSeqNumFlag\": \"");
            builder.append(resetSeqNumFlag());
            builder.append("\",\n");
        }
        if (hasNextExpectedMsgSeqNum())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"NextExpectedMsgSeqNum\": \"");
            builder.append(nextExpectedMsgSeqNum());
            builder.append("\",\n");
        }
        if (hasMaxMessageSize())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"MaxMessageSize\": \"");
            builder.append(maxMessageSize());
            builder.append("\",\n");
        }
        if (hasTestMessageIndicator())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"TestMessageIndicator\": \"");
            builder.append(testMessageIndicator());
            builder.append("\",\n");
        }
        if (hasUsername())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Username\": \"");
            // Only the first usernameLength characters are appended, because the array returned by
            // username() is not sized to the value.
            builder.append(username(), 0, usernameLength());
            builder.append("\",\n");
        }
        if (hasPassword())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Password\": \"");
            builder.append(password(), 0, passwordLength());
            builder.append("\",\n");
        }
        if (hasCancelOnDisconnectType())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"CancelOnDisconnectType\": \"");
            builder.append(cancelOnDisconnectType());
            builder.append("\",\n");
        }
        if (hasCODTimeoutWindow())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"CODTimeoutWindow\": \"");
            builder.append(cODTimeoutWindow());
            builder.append("\",\n");
        }
    
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    /**
     * The cast throws ClassCastException when the encoder passed in is not a LogonEncoder.
     */
    public LogonEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((LogonEncoder)encoder);
    }

    /**
     * Clears the encoder first, then copies each field: the two required ints always, and each
     * optional field only when its has flag is set. Every value goes through the getters, so ints
     * are re-parsed from the buffer at this point.
     */
    public LogonEncoder toEncoder(final LogonEncoder encoder)
    {
        encoder.reset();
        encoder.encryptMethod(encryptMethod());
        encoder.heartBtInt(heartBtInt());
        if (hasRawDataLength())
        {
        encoder.rawDataLength(rawDataLength());
        }
        if (hasRawData())
        {
        // The raw data is written first and its length set straight after, so the encoder's length
        // matches the copied bytes even when tag 95 was also copied above.
        encoder.rawDataAsCopy(rawData(), 0, rawDataLength());
        encoder.rawDataLength(rawDataLength());
        }
        if (hasResetSeqNumFlag())
        {
        encoder.resetSeqNumFlag(resetSeqNumFlag());
        }
        if (hasNextExpectedMsgSeqNum())
        {
        encoder.nextExpectedMsgSeqNum(nextExpectedMsgSeqNum());
        }
        if (hasMaxMessageSize())
        {
        encoder.maxMessageSize(maxMessageSize());
        }
        if (hasTestMessageIndicator())
        {
        encoder.testMessageIndicator(testMessageIndicator());
        }
        if (hasUsername())
        {
        encoder.username(username(), 0, usernameLength());
        }
        if (hasPassword())
        {
        encoder.password(password(), 0, passwordLength());
        }
        if (hasCancelOnDisconnectType())
        {
        encoder.cancelOnDisconnectType(cancelOnDisconnectType());
        }
        if (hasCODTimeoutWindow())
        {
        encoder.cODTimeoutWindow(cODTimeoutWindow());
        }
        return encoder;
    }
}
