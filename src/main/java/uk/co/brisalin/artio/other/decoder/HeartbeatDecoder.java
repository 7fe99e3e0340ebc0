/*
 * Decodes one heartbeat message, whose only body field is the optional tag 112, from an
 * AsciiBuffer into reusable state. It follows the same path as the execution report decoder:
 * header decoder, then the body field loop, then the trailer decoder. The TestReqID value is
 * stored as a char copy plus its offset and length in the buffer, guarded by hasTestReqID. Its
 * accessors throw when the flag is clear, except the String form, which returns null. validate
 * reports the first failure decode recorded, and reset must run between messages because decode
 * does not clear rejectReason, invalidTagId or unknownFields.
 */
package uk.co.brisalin.artio.other.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractHeartbeatDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.HeartbeatEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class HeartbeatDecoder
    extends CommonDecoderImpl
    implements MessageDecoder,AbstractHeartbeatDecoder
{
    /**
     * This set is empty because the message has no required body tag, so the missing-field check
     * in validate never fails and the validation block below adds nothing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }
    }

    private final IntHashSet alreadyVisitedFields = new IntHashSet(2);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(0);

    /**
     * Checks, in order, an error decode already recorded, an unknown tag, the header, the trailer
     * and missing required tags, and reports only the first failure. There are no enum fields to
     * check.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
            return false;

        final IntHashSet.IntIterator missingFieldsIterator = this.missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = this.unknownFields.iterator();

        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {

            this.invalidTagId = unknownFieldsIterator.nextValue();
            this.rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ? 2 : 0;
            return false;
        }

        if (!this.header.validate())
        {
            this.invalidTagId = this.header.invalidTagId();
            this.rejectReason = this.header.rejectReason();
            return false;
        }

        if (!this.trailer.validate())
        {
            this.invalidTagId = this.trailer.invalidTagId();
            this.rejectReason = this.trailer.rejectReason();
            return false;
        }

        if (missingFieldsIterator.hasNext())
        {
            this.invalidTagId = missingFieldsIterator.nextValue();
            this.rejectReason = 1;
            return false;
        }

        return true;
    }

    /**
     * 48 is the ASCII code of the single character "0" used by the string, char and byte forms
     * below.
     */
    public static final long MESSAGE_TYPE = 48;

    public static final String MESSAGE_TYPE_AS_STRING = "0";

    public static final char[] MESSAGE_TYPE_CHARS = "0".toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = "0".getBytes(StandardCharsets.US_ASCII);


    /**
     * Lists all tags this message type may carry, header and trailer included; decode does not
     * read this set.
     */
    public final IntHashSet messageFields = new IntHashSet(36);

    {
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
        messageFields.add(999);
        messageFields.add(112);
        messageFields.add(10);
    }


    private final TrailerDecoder trailer = new TrailerDecoder();
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    public TrailerDecoder trailer()
    {
        return this.trailer;
    }

    public HeaderDecoder header()
    {
        return this.header;
    }

    /**
     * hasTestReqID marks whether tag 112 appeared in the current message; the array, offset and
     * length mean something only while it is true.
     */
    private char[] testReqID = new char[1];
    private boolean hasTestReqID;
    private int testReqIDOffset;
    private int testReqIDLength;
    private final CharArrayWrapper testReqIDWrapper = new CharArrayWrapper();

    /**
     * Throws when tag 112 was absent rather than returning stale data, so check hasTestReqID
     * before calling.
     */
    public char [] testReqID()
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        return testReqID;
    }

    public boolean hasTestReqID()
    {
        return hasTestReqID;
    }

    /*
    return the number of characters in testReqID().
    */
    public int testReqIDLength()
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        return testReqIDLength;
    }

    /* Convenience method for accessing {@link #testReqID()} as a String. */
    public String testReqIDAsString()
    {
        // Unlike the other accessors, this one returns null instead of throwing when the field is
        // absent.
        return hasTestReqID ? new String(testReqID, 0, testReqIDLength) : null;
    }

    /* Populate the AsciiSequenceView with the value of testReqID. */
    public void testReqID(final AsciiSequenceView view)
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        // Wraps the bytes in the buffer decode last saw, not the char copy.
        view.wrap(buffer, testReqIDOffset, testReqIDLength);
    }

    /**
     * Returns the bytes consumed from offset through the trailer. For example, a body "112=T1"
     * plus SOH starting at p yields tag 112, valueOffset p+4 and valueLength 2, and the next field
     * starts at p+7.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;

        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            this.missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // The header decoder consumes the leading fields, and the body starts right after the
        // bytes it reports.
        position += header.decode(buffer, position, length);
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // fields end at the SOH delimiter
            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            final int valueLength;
            // A value with no closing SOH before end stops the loop with code 5, and the trailer
            // decoder takes the rest from this field's start.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Problems are recorded and parsing continues, so a later problem overwrites an
                // earlier one. Codes: 0 for a tag of zero or below, 4 for an empty value, 13 for a
                // repeated tag.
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

                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch(tag)
            {
                case 112:
                    // Setting the flag exposes the value through the guarded accessors. A second
                    // tag 112 overwrites the value and, with validation on, is also flagged 13 by
                    // the duplicate check.
                    hasTestReqID = true;
                    testReqID = buffer.getChars(testReqID, valueOffset, valueLength);
                    testReqIDOffset = valueOffset;
                    testReqIDLength = valueLength;
                    break;


                // Tags other than 112 are handled here. With rejection off, the tag leaves the
                // visited set and the body ends only at a trailer-required tag. With rejection on,
                // the tag is recorded as unknown unless the trailer requires it, and the body ends
                // here.
                default:
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains
                        (tag))
                    {
                        // The trailer decoder starts at this tag's position, re-reading the tag
                        // that ended the body.
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
                    break;

            }

            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // Reached when the body runs to end or a field lacks its SOH; the trailer gets the
        // remaining bytes.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Clears the header, trailer and field, then drops the buffer reference; the validation state
     * returns to no error only when validation is enabled.
     */
    public void reset()
    {
        this.header.reset();
        this.trailer.reset();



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


    public void resetMessage()
    {
            resetTestReqID();
    }

        /**
         * Only the flag is cleared. The old array, offset and length remain, but the guarded
         * accessors refuse to expose them.
         */
        public void resetTestReqID()
        {
    this.hasTestReqID = false;

    }


    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    public StringBuilder appendTo(final StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    public StringBuilder appendTo(final StringBuilder builder, int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Heartbeat\",\n");

        builder.append("  \"header\": ");
    header.appendTo(builder, level + 1);
        builder.append("\n");

        // Guarded because testReqID() and testReqIDLength() throw when the field is absent, so an
        // absent field is simply left out of the text.
        if (hasTestReqID())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"TestReqID\": \"");
            builder.append(this.testReqID(), 0, this.testReqIDLength());
            builder.append("\",\n");
        }

        CodecUtil.indent(builder, level - 1);
        builder.append("}");

        return builder;
    }

    /**
     * Casts to HeartbeatEncoder, so any other Encoder throws ClassCastException.
     */
    public HeartbeatEncoder toEncoder(final Encoder encoder)
    {
        return this.toEncoder((HeartbeatEncoder)encoder);
    }

    /**
     * Resets the encoder and copies TestReqID only when it is present, so nothing is set on the
     * encoder for an absent field.
     */
    public HeartbeatEncoder toEncoder(final HeartbeatEncoder encoder)
    {
        encoder.reset();
        if (hasTestReqID())
        {
            encoder.testReqID(this.testReqID(), 0, this.testReqIDLength());
        }
        return encoder;
    }

}
