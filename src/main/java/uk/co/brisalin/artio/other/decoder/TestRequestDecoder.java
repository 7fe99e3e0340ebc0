/*
 * Decodes a TestRequest message body from an ASCII buffer of tag=value fields, each ended by byte
 * 1, and captures TestReqID (tag 112). It owns a header decoder and a trailer decoder. decode runs
 * the header first, walks the body fields, then hands the remaining bytes to the trailer.
 * Afterwards, validate combines the reasons recorded during decode with the header's and trailer's
 * own checks. TestReqID is kept both as copied chars and as an offset and length into the last
 * decoded buffer, so the view accessor only works while that buffer is held. reset clears all
 * three decoders before reuse.
 */
package uk.co.brisalin.artio.other.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractTestRequestDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.TestRequestEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Decoder for the TestRequest message (type "1"); the header and trailer are
 * decoded by their own decoders around the body fields.
 */
@SuppressWarnings("unused")
public class TestRequestDecoder extends CommonDecoderImpl implements MessageDecoder, AbstractTestRequestDecoder
{
    /**
     * Tags that must appear in the body. It is filled only when codec validation is on, so with
     * validation off nothing is ever reported missing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);
    /**
     * Tags seen in the current decode, used to flag repeats; every use of it is guarded by the
     * validation flag.
     */
    private final IntHashSet alreadyVisitedFields;
    /**
     * Tags outside this message, recorded only when unknown-field rejection is on, and read later
     * by validate.
     */
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    public TestRequestDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(112);
        }
        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(2);
        // Header, body and trailer tags that this message type recognises.
        messageFields = new IntHashSet(36);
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
        // The trailer is built first because the header decoder is given it at construction.
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(this.trailer);
        // A one-char starting array; decode replaces it with whatever array getChars returns.
        testReqID = new char[1];
        testReqIDWrapper = new CharArrayWrapper();
    }

    /**
     * 49 is the character code of '1', the message type value.
     */
    public static final long MESSAGE_TYPE = 49L;

    public static final String MESSAGE_TYPE_AS_STRING = "1";

    /**
     * The order decides which problem gets reported: a reason already set during decode wins, then
     * an unknown field when rejection is on, then the header, then the trailer, then a missing
     * required field. Each failure copies its tag and reason code into this decoder, so callers
     * only need to read invalidTagId and rejectReason from here.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }
        IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // The reason code depends on whether the tag exists somewhere in the dictionary's full
            // field set or not at all.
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
        // Missing fields are checked last, so when there are several problems only an earlier one
        // is reported. Which missing tag is picked follows the set's iteration order.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }
        return true;
    }

    public static final char[] MESSAGE_TYPE_CHARS = "1".toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = "1".getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;

    private final HeaderDecoder header;

    private char[] testReqID;

    private int testReqIDOffset;

    private int testReqIDLength;

    private final CharArrayWrapper testReqIDWrapper;

    public TrailerDecoder trailer()
    {
        return trailer;
    }

    public HeaderDecoder header()
    {
        return header;
    }

    public char[] testReqID()
    {
        return testReqID;
    }

    public int testReqIDLength()
    {
        return testReqIDLength;
    }

    public String testReqIDAsString()
    {
        return new String(testReqID, 0, testReqIDLength);
    }

    public void testReqID(final AsciiSequenceView view)
    {
        view.wrap(buffer, testReqIDOffset, testReqIDLength);
    }

    /**
     * Returns the number of bytes consumed from offset, including header and trailer. Validation
     * problems do not stop the walk; only the last one recorded in a pass survives into validate.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Each decode starts with every required tag outstanding; each tag seen is removed
            // below.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // The header consumes its fields first, and body parsing resumes where it stopped.
        position += header.decode(buffer, position, length);
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position; // Stop if we don't have a whole field
            }
            // Example: for 112=ABC followed by byte 1 at position p, equalsPosition is p+3,
            // valueOffset p+4, endOfField p+7 and valueLength 3.
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            // A value with no terminating byte before end is recorded as malformed and ends the
            // loop; the trailer still decodes from this position afterwards.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    rejectReason = 0;
                }
                else
                {
                    if (valueLength == 0)
                    {
                        invalidTagId = tag;
                        rejectReason = 4;
                    }
                }
                // A repeated tag fails to add and is flagged, but the switch below still
                // overwrites the earlier value.
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13;
                }
                missingRequiredFields.remove(tag);
                ++seenFieldCount;
            }
            switch (tag)
            {
                case 112:
                {
                    // The chars are copied for testReqID(), and the offset and length are kept for
                    // the zero-copy view accessor.
                    testReqID = buffer.getChars(testReqID, valueOffset, valueLength);
                    this.testReqIDOffset = valueOffset;
                    this.testReqIDLength = valueLength;
                    break;
                }
                default:
                    // Skipped field id
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        // With rejection off, unrecognised tags are dropped from the visited set,
                        // so repeats of them are never flagged.
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    // With rejection on, an unrecognised tag ends the body; a trailer tag ends it
                    // either way. The trailer then decodes from the start of this field, so it
                    // sees that tag itself.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(
                        buffer, position, end - position);
                        return position - offset;
                    }
            }
            // Step past the byte-1 terminator to the next field.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached when the body bytes run out or a field is malformed; the trailer gets whatever
        // bytes remain, possibly none.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    public void reset()
    {
        header.reset();
        trailer.reset();
        // Clears the body fields. The validation state below is cleared only when validation is
        // on, since decode maintains it only then.
        resetMessage();
        buffer = null;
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
     * Only the offset and length are zeroed; the char array keeps its old contents, but a zero
     * length hides them from the accessors.
     */
    public void resetTestReqID()
    {
        testReqIDOffset = 0;
        testReqIDLength = 0;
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
     * Writes a JSON-like text form. level sets the indentation depth, and the header is nested one
     * level deeper.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"TestRequest\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        CodecUtil.indent(builder, level);
        builder.append("\"TestReqID\": \"");
        builder.append(testReqID(), 0, testReqIDLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public TestRequestEncoder toEncoder(final Encoder encoder)
    {
        // Throws ClassCastException if the encoder is not a TestRequestEncoder.
        return toEncoder((TestRequestEncoder)encoder);
    }

    public TestRequestEncoder toEncoder(final TestRequestEncoder encoder)
    {
        // The encoder is reset first, so only TestReqID carries over; header fields are not
        // copied.
        encoder.reset();
        encoder.testReqID(testReqID(), 0, testReqIDLength());
        return encoder;
    }
}
