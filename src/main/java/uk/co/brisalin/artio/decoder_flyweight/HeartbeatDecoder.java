/*
 * Decodes a Heartbeat message in place from an AsciiBuffer. decode hands the header to a
 * HeaderDecoder, walks the body's tag=value fields recording only where TestReqID (tag 112) lies,
 * and passes what is left to a TrailerDecoder. The accessors then read that value straight from
 * the stored buffer, so the buffer must keep the message's bytes until reset. With validation
 * enabled, decode records reject reasons and seen, unknown and missing tags, and validate later
 * turns these, with the header's and trailer's own checks, into one invalid tag and reason.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.HeartbeatEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractHeartbeatDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class HeartbeatDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractHeartbeatDecoder
{
    /**
     * 48 is the ASCII code of the type character "0", matching MESSAGE_TYPE_AS_STRING.
     */
    public static final long MESSAGE_TYPE = 48L;
    public static final String MESSAGE_TYPE_AS_STRING = "0";

    public HeartbeatDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }
        this.alreadyVisitedFields = new IntHashSet(2);
        this.unknownFields = new IntHashSet(10);
        this.missingRequiredFields = new IntHashSet(0);
        this.messageFields = new IntHashSet(34);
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
        this.messageFields.add(112);
        this.messageFields.add(10);
        // The trailer is built first because the header decoder is given a reference to it.
        this.trailer = new TrailerDecoder();
        this.header = new HeaderDecoder(this.trailer);
        this.testReqID = new char[1];
        this.testReqIDWrapper = new CharArrayWrapper();
    }

    /**
     * Checks run in a fixed order and the first failure wins: a reason already set during decode,
     * then an unknown tag (only when unknown-field rejection is on), then the header, then the
     * trailer, then a missing required tag. The failing tag and reason are stored for invalidTagId
     * and rejectReason to report.
     */
    public boolean validate()
    {
        // -1 is the no-reason value that reset sets, so any other value means decode already found
        // a problem.
        if (this.rejectReason != -1)
        {
            return false;
        }
        IntHashSet.IntIterator missingFieldsIterator = this.missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = this.unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            this.invalidTagId = unknownFieldsIterator.nextValue();
            // Reason 2 when the tag appears in Constants.ALL_FIELDS, 0 when it does not.
            this.rejectReason = Constants.ALL_FIELDS.contains(this.invalidTagId) ? 2 : 0;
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
        // REQUIRED_FIELDS starts empty, so unless it is filled, decode's copy leaves nothing here
        // to report.
        if (missingFieldsIterator.hasNext())
        {
            this.invalidTagId = missingFieldsIterator.nextValue();
            this.rejectReason = 1;
            return false;
        }
        return true;
    }

    /**
     * The message type "0" as a char array and as US-ASCII bytes.
     */
    public static final char[] MESSAGE_TYPE_CHARS = "0".toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = "0".getBytes(StandardCharsets.US_ASCII);

    // tags that may appear in this message, header and trailer included
    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;
    private final HeaderDecoder header;

    public TrailerDecoder trailer()
    {
        return this.trailer;
    }

    public HeaderDecoder header()
    {
        return this.header;
    }

    //field state
    private char[] testReqID;
    /**
     * The flag says whether tag 112 was seen in the current message; offset and length locate its
     * value in the buffer instead of copying it.
     */
    private boolean hasTestReqID;
    private int testReqIDOffset;
    private int testReqIDLength;
    private final CharArrayWrapper testReqIDWrapper;

    /**
     * Copies the value's bytes from the buffer on each call and keeps the array getChars returns
     * for reuse. The array can be longer than the value, so only its first testReqIDLength() chars
     * are valid; throws if the field was absent.
     */
    public char[] testReqID()
    {
        if (!this.hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        if (buffer != null && testReqIDLength > 0)
        {
            testReqID = buffer.getChars(testReqID, testReqIDOffset, testReqIDLength);
        }
        return this.testReqID;
    }

    public boolean hasTestReqID()
    {
        return this.hasTestReqID;
    }

    public int testReqIDLength()
    {
        if (!this.hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        return this.testReqIDLength;
    }

    public String testReqIDAsString()
    {
        // Returns null instead of throwing when the field is absent; otherwise builds a new String
        // from the buffer bytes.
        return this.hasTestReqID ? this.buffer.getStringWithoutLengthAscii(testReqIDOffset, testReqIDLength) : null;
    }

    /**
     * Points the caller's view at the value's bytes without copying, so the view is only good
     * while the buffer holds this message.
     */
    public void testReqID(final AsciiSequenceView view)
    {
        if (!this.hasTestReqID)
        {
            throw new IllegalArgumentException("No value for optional field: TestReqID");
        }
        view.wrap(buffer, testReqIDOffset, testReqIDLength);
    }

    /**
     * Tags the body must contain; built empty, so no body field is required.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    /**
     * Returns the bytes consumed from offset. Example: the header takes 40 bytes from offset 0 and
     * the body holds "112=ABC" plus SOH at 40..47; tag 112 is recorded at valueOffset 44 with
     * length 3, position moves to 48, and the result is 48 plus the trailer's bytes.
     */
    @Override
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        // Each decode starts from the required set and an empty seen set, so an earlier message's
        // tags do not affect this one's checks.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            this.missingRequiredFields.copy(REQUIRED_FIELDS);
            this.alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;

        int position = offset;

        // The header decoder returns how many bytes it consumed, so position lands on the first
        // body field.
        position += this.header.decode(buffer, position, length);

        while (position < end)
        {
            // With no further '=' the rest holds no field; decode returns position as it stands
            // without calling the trailer decoder.
            int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            // The tag is parsed from the digits between the field start and '='.
            final int tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // Fields end at the SOH byte (value 1); a field with no terminator before end sets
            // reason 5 and leaves the loop, so the trailer decodes from that field's start.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                this.rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // A tag of zero or below sets reason 0, an empty value reason 4, and a tag already
                // seen in this body reason 13; each overwrites the last, so the final problem
                // found is the one validate reports.
                if (tag <= 0)
                {
                    this.invalidTagId = tag;
                    this.rejectReason = 0;
                }
                else
                {
                    if (valueLength == 0)
                    {
                        this.invalidTagId = tag;
                        this.rejectReason = 4;
                    }
                }
                if (!this.alreadyVisitedFields.add(tag))
                {
                    this.invalidTagId = tag;
                    this.rejectReason = 13;
                }
                this.missingRequiredFields.remove(tag);
                ++seenFieldCount;
            }
            switch (tag)
            {
                // Only the location is stored; the accessors read the bytes later.
                case 112: //TestReqID(112)

                    this.hasTestReqID = true;
                    this.testReqIDOffset = valueOffset;
                    this.testReqIDLength = valueLength;
                    break;
                default:

                    // With rejection off, the tag leaves the seen set so repeats of unrecognised
                    // tags are never flagged as duplicates, and the field is skipped. With it on,
                    // the tag is recorded as unknown unless the trailer requires it.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        this.alreadyVisitedFields.remove(tag);
                    }
                    else
                    {
                        if (!this.trailer.REQUIRED_FIELDS.contains(tag))
                        {
                            this.unknownFields.add(tag);
                        }
                    }
                    // Body parsing ends here when rejection is on or the tag belongs to the
                    // trailer. Position still points at this field's start, so the trailer decoder
                    // reads it, and the total consumed is returned at once.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || this.trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += this.trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }

            // Step past the SOH to the next field's first byte.
            if (position < (endOfField + 1))
            {
                position = endOfField + 1;
            }
        }

        // Reached when the body runs out of bytes or a field lacks its terminator; the trailer
        // decodes whatever remains.
        position += this.trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Clears header, trailer and field flags and drops the buffer reference. Validation state is
     * cleared only when validation is enabled, matching where decode fills it.
     */
    public void reset()
    {
        this.header.reset();
        this.trailer.reset();
        this.resetMessage();
        this.buffer = null;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            this.invalidTagId = -1;
            this.rejectReason = -1;
            this.missingRequiredFields.clear();
            this.unknownFields.clear();
            this.alreadyVisitedFields.clear();
        }
    }

    /**
     * Clearing the flag is enough; the stale offset and length are ignored while it is false.
     */
    public void resetMessage()
    {
        this.resetTestReqID();
    }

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

    /**
     * Writes a JSON-like text form, nesting the header one level deeper and indenting the closing
     * brace one level less than the fields; TestReqID appears only when present.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");

        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Heartbeat\",\n");
        builder.append("  \"header\": ");
        this.header.appendTo(builder, level + 1);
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

    /**
     * The cast throws ClassCastException if the encoder is not a HeartbeatEncoder.
     */
    public HeartbeatEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((HeartbeatEncoder)encoder);
    }

    /**
     * Resets the encoder first so no fields from earlier use remain, then copies TestReqID only
     * when present.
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
