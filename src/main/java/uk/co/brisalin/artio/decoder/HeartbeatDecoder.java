/*
 * Decodes a Heartbeat message (message type "0") from an ASCII buffer. The header decoder consumes
 * the leading fields first. The body loop then scans tag=value fields that end in byte 1, and it
 * hands off to the trailer decoder when it reaches a trailer tag or, with unknown-field rejection
 * on, any unknown tag. Decoding keeps offsets into the buffer, a copy of TestReqID, and validation
 * state (reject reason, missing, duplicate and unknown tags) that validate() reads later. Callers
 * run decode, then validate, and call reset before reusing the instance.
 */
package uk.co.brisalin.artio.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.HeartbeatEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class HeartbeatDecoder extends CommonDecoderImpl implements MessageDecoder, AbstractHeartbeatDecoder
{
    /**
     * No tags are required, so missingRequiredFields stays empty after the copy in decode and the
     * missing-tag check in validate never fires.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);

    private final IntHashSet alreadyVisitedFields = new IntHashSet(2);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(0);

    /**
     * Checks run in a fixed order and stop at the first failure: a reason already set during
     * decode, then unknown tags, then header, trailer and missing required tags; each failure
     * leaves the offending tag in invalidTagId.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }

        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Only the first tag the set's iterator yields is reported; a tag found in
        // Constants.ALL_FIELDS gives reason 2, any other gives 0.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // 2: tag not defined for this message type, 0: invalid tag number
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
            rejectReason = 1; // required tag missing
            return false;
        }

        return true;
    }

    public static final long MESSAGE_TYPE = 48;
    public static final String MESSAGE_TYPE_AS_STRING = "0";
    public static final char[] MESSAGE_TYPE_CHARS = "0".toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = "0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Holds the header tags, the body tag 112 and tag 10, which are all the tags this message can
     * carry.
     */
    public final IntHashSet messageFields;
    {
        messageFields = new IntHashSet(34);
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
        messageFields.add(112);
        messageFields.add(10);
    }

    private final TrailerDecoder trailer = new TrailerDecoder();
    /**
     * The header decoder is built with this same trailer instance, so both work with one trailer
     * decoder.
     */
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    public TrailerDecoder trailer() { return trailer; }

    public HeaderDecoder header() { return header; }

    /**
     * The char copy is replaced by getChars when a value needs more room, while offset and length
     * index the raw bytes for the view accessor; hasTestReqID gates every accessor.
     */
    private char[] testReqID = new char[1];
    private int testReqIDOffset;
    private int testReqIDLength;
    private final CharArrayWrapper testReqIDWrapper = new CharArrayWrapper();
    private boolean hasTestReqID;

    /**
     * Throws when the last decoded message lacked the field; the array can be longer than the
     * value, so read it only up to testReqIDLength.
     */
    public char[] testReqID()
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

    public int testReqIDLength()
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }

        return testReqIDLength;
    }

    /**
     * Unlike the other accessors, this one returns null instead of throwing when the field is
     * absent.
     */
    public String testReqIDAsString()
    {
        return hasTestReqID ? new String(testReqID, 0, testReqIDLength) : null;
    }

    /**
     * Points the view at the decoded buffer without copying, so it is only meaningful while that
     * buffer is unchanged and before reset clears it.
     */
    public void testReqID(final AsciiSequenceView asciiSeqView)
    {
        if (!hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }

        asciiSeqView.wrap(buffer, testReqIDOffset, testReqIDLength);
    }

    public int decode(AsciiBuffer buffer, int offset, int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Each decode starts with every required tag counted as missing and no tag seen, so
            // duplicates are tracked per message.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;

        final int end = offset + length;
        int position = offset;

        position += header.decode(buffer, position, length);

        decode_scan_loop:
        while (position < end)
        {
            // For "112=ABC" followed by byte 1 at position p, equalsPosition is p+3, tag is 112,
            // valueOffset is p+4, endOfField is p+7 and valueLength is 3.
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;

            // A value without its closing byte 1 sets reason 5 and ends the loop, but the trailer
            // decoder still runs on what is left.
            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break decode_scan_loop;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These checks only record the latest problem and decoding carries on, so a later
                // bad field overwrites invalidTagId and rejectReason.
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    rejectReason = 0; // invalid tag number
                }
                else if (valueLength == 0)
                {
                    invalidTagId = tag;
                    rejectReason = 4; // tag specified without a value
                }
                // add returns false when the tag was already seen in this message, which marks it
                // as a duplicate.
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13; // tag appears more than once
                }

                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch (tag)
            {
                case 112: // TestReqID
                {
                    hasTestReqID = true;
                    // getChars can hand back a new, larger array, so the field is reassigned
                    // rather than filled in place.
                    testReqID = buffer.getChars(testReqID, valueOffset, valueLength);
                    testReqIDOffset = valueOffset;
                    testReqIDLength = valueLength;
                    break;
                }

                default:
                    // Without rejection, the unknown tag is taken out of the visited set so that
                    // repeats are not flagged as duplicates; with rejection, it is kept for
                    // validate unless it is a trailer tag.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        // Unknown fields that aren't rejected may repeat.
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    // A trailer tag, or any unknown tag when rejection is on, ends the body: the
                    // trailer decoder parses from this field's start, and the bytes consumed since
                    // offset are returned.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }

                    break;
            }

            // Skips past the byte 1 separator so the next scan starts at the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // Runs when the loop ends without a hand-off, so the trailer decoder parses whatever bytes
        // remain.
        position += trailer.decode(buffer, position, end - position);

        return position - offset;
    }

    /**
     * Drops the buffer reference, so the view accessors must not be used again until the next
     * decode; -1 is the value validate treats as no error.
     */
    public void reset()
    {
        header.reset();
        trailer.reset();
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
        // Only the presence flag is cleared; the old chars stay in the array, but the accessors
        // refuse to return them.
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

    public StringBuilder appendTo(final StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    /**
     * Nests the header one indent level deeper and writes TestReqID only when it is present.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int indentLevel)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"MessageName\": ").append("\"Heartbeat\"").append(",\n");

        builder.append("  \"header\": ");
        header().appendTo(builder, indentLevel + 1).append("\n");
        if (hasTestReqID())
        {
            CodecUtil.indent(builder, indentLevel);
            builder.append("\"TestReqID\": \"").append(testReqID(), 0, testReqIDLength()).append("\",\n");
        }
        CodecUtil.indent(builder, indentLevel - 1);
        builder.append("}");

        return builder;
    }

    public HeartbeatEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((HeartbeatEncoder) encoder);
    }

    /**
     * Resetting the encoder first clears any earlier values, and TestReqID is only copied when
     * present, because its accessors throw otherwise.
     */
    public HeartbeatEncoder toEncoder(final HeartbeatEncoder encoder)
    {
        encoder.reset();
        if (hasTestReqID())
        {
            encoder.testReqID(testReqID(), 0, testReqIDLength());
        }

        return encoder;
    }
}
