/*
 * Decodes a Heartbeat message in place from an ASCII buffer, recording only where each value lies
 * rather than copying it. `decode` lets the header consume its fields, then walks tag=value pairs
 * ended by SOH bytes, noting the offset and length of tag 112 (TestReqID). Another tag either ends
 * the body and hands the rest to the trailer decoder, or is skipped. `validate`, called after
 * `decode`, reports the first problem found during decoding, then unknown fields, header, trailer
 * and missing required fields, in that order. Accessors read from the held buffer, so it must stay
 * unchanged until `reset`.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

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
    implements MessageDecoder, AbstractHeartbeatDecoder
{
    public static final long MESSAGE_TYPE = 0x30;

    public static final String MESSAGE_TYPE_AS_STRING = "0";

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Tags this message may carry, including header and trailer tags; filled in the constructor.
     */
    public final IntHashSet messageFields = new IntHashSet(36);

    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);

    /**
     * Tags seen in the current decode, used to detect a repeated tag.
     */
    private final IntHashSet alreadyVisitedFields;

    private final IntHashSet unknownFields;

    private final IntHashSet missingRequiredFields;

    /**
     * Header and trailer decoders are built here and reused across decodes; the trailer is passed
     * to the header decoder's constructor.
     */
    public HeartbeatDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }
        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(0);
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
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);
        // Starting placeholder; `testReqID()` replaces it with the array returned by `getChars`.
        testReqID = new char[1];
        testReqIDWrapper = new CharArrayWrapper();
    }

    public boolean validate()
    {
        // A problem recorded during `decode` takes precedence over every later check.
        if (rejectReason != -1)
        {
            return false;
        }
        IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // Only the first unknown tag from the set's iterator is reported; reason 2 if the tag
            // is in `Constants.ALL_FIELDS`, otherwise 0.
            rejectReason = Constants.ALL_FIELDS
                .contains(invalidTagId) ? 2 : 0;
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
        return true;
    }

    private final TrailerDecoder trailer;

    private final HeaderDecoder header;

    private char[] testReqID;

    private boolean hasTestReqID;

    /**
     * Offset and length of the value in the held buffer, valid only while `hasTestReqID` is true.
     */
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
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        // Copies only while a buffer is attached and the value is non-empty; otherwise the
        // previously held array is returned.
        if (buffer != null && testReqIDLength > 0)
        {
            testReqID = buffer.getChars(testReqID, testReqIDOffset, testReqIDLength);
        }
        return testReqID;
    }

    public boolean hasTestReqID()
    {
        return hasTestReqID;
    }

    public int testReqIDLength()
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        return testReqIDLength;
    }

    public String testReqIDAsString()
    {
        // Returns null when absent instead of throwing, unlike the other TestReqID accessors.
        return hasTestReqID ? buffer.getStringWithoutLengthAscii(testReqIDOffset, testReqIDLength) : null;
    }

    public void testReqID(AsciiSequenceView view)
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        // The view shares the held buffer, so it changes if the buffer is reused.
        view.wrap(buffer, testReqIDOffset, testReqIDLength);
    }

    public int decode(AsciiBuffer buffer, int offset, int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // The missing-field set starts as a copy of `REQUIRED_FIELDS`, and each tag seen is
            // removed from it below.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // Skips past the byte count the header decoder reports consuming.
        position += header.decode(buffer, position, length);
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            // For "112=ab\001" starting at position 10, '=' is at 13, the value starts at 14 and
            // SOH is at 16, so the value length is 2.
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            final int endOfField = buffer.scan(valueOffset, end, (byte)'\001');
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Later checks overwrite earlier ones, so a repeated tag with an empty value is
                // reported with reason 13, not 4.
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
            switch (tag)
            {
                case 112:
                {
                    hasTestReqID = true;
                    testReqIDOffset = valueOffset;
                    testReqIDLength = valueLength;
                    break;
                }
                default:
                {
                    // With unknown-field rejection off, a skipped tag is dropped from the visited
                    // set, so repeats of it are not reported as duplicates.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else
                    {
                        // With rejection on, every tag other than 112 leaves the loop below and
                        // goes to the trailer; tags the trailer does not require are also recorded
                        // as unknown.
                        if (!trailer.REQUIRED_FIELDS.contains(tag))
                        {
                            unknownFields.add(tag);
                        }
                    }
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && !trailer.REQUIRED_FIELDS
                        .contains(tag))
                    {
                        break;
                    }
                    // The trailer decodes from the start of the current field, not past it, and
                    // the result is the total bytes consumed from `offset`.
                    position += trailer.decode(buffer, position, end - position);
                    return position - offset;
                }
            }
            // Moves to the byte after the SOH delimiter; in the example above, to 17.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached when the loop runs out of input without seeing a trailer tag.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Clears everything so the decoder can be reused for the next message; the TestReqID accessors
     * then throw until another `decode`.
     */
    public void reset()
    {
        header.reset();
        trailer.reset();
        resetMessage();
        this.buffer = null;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            this.invalidTagId = -1;
            this.rejectReason = -1;
            missingRequiredFields.clear();
            unknownFields.clear();
            alreadyVisitedFields.clear();
        }
    }

    public void resetMessage()
    {
        resetTestReqID();
    }

    public void resetTestReqID()
    {
        hasTestReqID = false;
    }

    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    public StringBuilder appendTo(StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    /**
     * `level` sets the indentation of this object's fields; the header nests one level deeper, and
     * the closing brace is indented one level less.
     */
    public StringBuilder appendTo(StringBuilder builder, int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Heartbeat\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        if (hasTestReqID())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"TestReqID\": \"");
            builder.append(testReqID(), 0, testReqIDLength());
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public HeartbeatEncoder toEncoder(Encoder encoder)
    {
        // Throws ClassCastException if the encoder is not a HeartbeatEncoder.
        return toEncoder((HeartbeatEncoder)encoder);
    }

    public HeartbeatEncoder toEncoder(HeartbeatEncoder encoder)
    {
        // Clears the encoder first, so a TestReqID from earlier use does not remain when this
        // message has none.
        encoder.reset();
        if (hasTestReqID())
        {
            encoder.testReqID(testReqID(), 0, testReqIDLength());
        }
        return encoder;
    }
}
