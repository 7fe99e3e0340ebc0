/*
 * Decodes a resend-request message of type "2" in place from an ASCII tag=value buffer, storing
 * only where the BeginSeqNo (tag 7) and EndSeqNo (tag 16) values lie and parsing them when their
 * accessors are called. decode passes the start of the buffer to the header decoder, walks the
 * body fields, and lets the trailer decoder finish from the first trailer tag (or, with
 * unknown-field rejection on, the first unrecognised tag). Problems noted during decode, such as
 * repeated, empty, unknown or missing required tags, are reported later by validate. decode does
 * not clear stored offsets or reject state, so reset should run before an instance is reused for
 * another message.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.ResendRequestEncoder;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractResendRequestDecoder;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class ResendRequestDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractResendRequestDecoder
{
    /**
     * Filled only when codec validation is on; decode copies it into missingRequiredFields, so
     * with validation off no field is ever reported missing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(4);

    /**
     * Tags seen in the current decode; a failed add marks a repeated tag (reason 13).
     */
    private final IntHashSet alreadyVisitedFields;
    /**
     * Unrecognised tags, collected only when unknown-field rejection is on; decode never clears
     * this set, only reset does.
     */
    private final IntHashSet unknownFields;
    /**
     * Required tags not yet seen, starting as a copy of REQUIRED_FIELDS and shrinking as fields
     * arrive.
     */
    private final IntHashSet missingRequiredFields;

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(7);
            REQUIRED_FIELDS.add(16);
        }
        alreadyVisitedFields = new IntHashSet(4);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(4);
    }

    @Override
    public boolean validate()
    {
        // A reason recorded during decode takes precedence over every later check; -1, as set by
        // reset under validation, means none was recorded.
        if (this.rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Checks run in a fixed order and the first failure decides invalidTagId and rejectReason:
        // unknown tags, then header, then trailer, then missing required fields.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // An unknown tag that appears in Constants.ALL_FIELDS gets reason 2, any other tag
            // reason 0.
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
        // Only one missing tag is reported, whichever the set's iterator yields first.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }

        return true;
    }

    /**
     * Integer.MIN_VALUE is what the accessor returns while the field is absent or after reset;
     * offset and length point into the current buffer.
     */
    private int beginSeqNo = Integer.MIN_VALUE;
    private int beginSeqNoOffset;
    private int beginSeqNoLength;
    private int endSeqNo = Integer.MIN_VALUE;
    private int endSeqNoOffset;
    private int endSeqNoLength;

    /**
     * 50 is the ASCII code of the single-character type "2".
     */
    public static final long MESSAGE_TYPE = 50L;
    public static final String MESSAGE_TYPE_AS_STRING = "2";
    public static final char[] MESSAGE_TYPE_CHARS  = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES  = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Tag numbers listed for this message type; in the body, decode itself recognises only 7 and
     * 16.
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
        messageFields.add(7);
        messageFields.add(16);
        messageFields.add(10);
    }

    /**
     * The trailer must be initialised before the header, because the header's constructor receives
     * it and field initialisers run in textual order.
     */
    private final TrailerDecoder trailer = new TrailerDecoder();
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    @Override
    public TrailerDecoder trailer()
    {
        return trailer;
    }

    @Override
    public HeaderDecoder header()
    {
        return header;
    }

    @Override
    public int beginSeqNo()
    {
        // Parsed afresh on each call from the stored offset and length; after reset the buffer is
        // null and the length 0, so the cached Integer.MIN_VALUE comes back instead.
        if (buffer != null && beginSeqNoLength > 0)
        {
            this.beginSeqNo =
                getIntFlyweight(buffer, beginSeqNoOffset, beginSeqNoLength, 7, Validation.CODEC_VALIDATION_ENABLED);
        }
        return beginSeqNo;
    }

    /**
     * Zero when tag 7 has not been seen since the last reset, and also when its value was empty.
     */
    public int beginSeqNoLength()
    {
        return beginSeqNoLength;
    }

    @Override
    public int endSeqNo()
    {
        // Same on-demand parse as beginSeqNo, using tag 16's stored offset and length.
        if (buffer != null && endSeqNoLength > 0)
        {
            this.endSeqNo =
                getIntFlyweight(buffer, endSeqNoOffset, endSeqNoLength, 16, Validation.CODEC_VALIDATION_ENABLED);
        }
        return endSeqNo;
    }

    public int endSeqNoLength()
    {
        return endSeqNoLength;
    }

    @Override
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        // position is absolute in the buffer, while the normal return value is the number of bytes
        // consumed counted from offset.
        int position = offset;
        int seenFieldCount = 0;

        // Required tags are re-armed and duplicate tracking is cleared for each message, but
        // invalidTagId and rejectReason keep whatever they held before.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        final int end = offset + length;

        // The header decoder consumes the leading fields and returns how many bytes it used, so
        // the body loop starts right after them.
        position += header.decode(buffer, position, length);

        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            // Example: for "7=5" followed by SOH at position p, equalsPosition is p+1, the tag is
            // 7, the value starts at p+2 and the SOH sits at p+3, giving valueLength 1.
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // fields are terminated by SOH
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            // A field with no closing SOH sets reason 5 and leaves the loop; the trailer decoder
            // still runs on what is left.
            if (endOfField == -1 || equalsPosition == -1)
            {
                this.rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Each check overwrites invalidTagId and rejectReason, so when several fields are
                // faulty the last one seen is the one validate reports; 0 marks a non-positive
                // tag, 4 an empty value and 13 a repeated tag.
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
                    invalidTagId = tag;
                    rejectReason = 13;

                }
                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch (tag)
            {
                case 7:
                    // Only the position and length are kept; beginSeqNo parses the value when
                    // asked.
                    this.beginSeqNoOffset = valueOffset;
                    this.beginSeqNoLength = valueLength;
                    break;
    
                case 16:
                    this.endSeqNoOffset = valueOffset;
                    this.endSeqNoLength = valueLength;
                    break;
    
                default:
                    // With rejection off, removing the tag lets an unrecognised tag repeat without
                    // being flagged as a duplicate, and unless it is a trailer tag the field is
                    // simply skipped.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else
                    if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        // Trailer tags are not counted as unknown; they mark where the body ends.
                        unknownFields.add(tag);
                    }
                    // Hands over to the trailer at the start of this field, since position has not
                    // yet moved past it; with rejection on, any unrecognised tag also ends the
                    // body here.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }

            // Steps past the SOH to the start of the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached when the buffer runs out or a field is unterminated; the trailer decoder gets
        // whatever remains.
        position += trailer.decode(buffer, position, end - position);

        return position - offset;
    }

    @Override
    public void reset()
    {
        // After this, accessors return Integer.MIN_VALUE until the next decode; reject state and
        // the three tag sets are cleared only when validation is on.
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
        resetBeginSeqNo();
        resetEndSeqNo();
    }

    public void resetBeginSeqNo()
    {
        // Zeroing the length is what stops beginSeqNo from re-reading an old buffer position.
        beginSeqNoLength = 0;
        this.beginSeqNo = Integer.MIN_VALUE;
    }
    public void resetEndSeqNo()
    {
        endSeqNoLength = 0;
        this.endSeqNo = Integer.MIN_VALUE;
    }

    @Override
    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        // Values are read through the accessors, so an absent field prints as "-2147483648"; the
        // header is nested one level deeper than the body fields.
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"ResendRequest\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        CodecUtil.indent(builder, level);
        builder.append("\"BeginSeqNo\": \"")
            .append(beginSeqNo()).append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"EndSeqNo\": \"")
            .append(endSeqNo()).append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    @Override
    public ResendRequestEncoder toEncoder(final Encoder encoder)
    {
        // Throws ClassCastException when given an encoder for another message type.
        return toEncoder((ResendRequestEncoder)encoder);
    }

    public ResendRequestEncoder toEncoder(final ResendRequestEncoder encoder)
    {
        // Only the two body fields are copied, and an absent value is passed on as
        // Integer.MIN_VALUE.
        encoder.reset();
        encoder.beginSeqNo(beginSeqNo());
        encoder.endSeqNo(endSeqNo());
        return encoder;
    }    
}
