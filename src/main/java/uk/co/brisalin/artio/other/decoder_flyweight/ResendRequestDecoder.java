/*
 * Decodes a resend-request message made of tag=value fields separated by byte 1. The leading bytes
 * go to a HeaderDecoder and the closing bytes to a TrailerDecoder. For its two body fields the
 * class keeps only an offset and a length, and the getters parse them from the buffer on demand.
 * decode records reject details as it runs, and validate turns them into one result by checking
 * unknown tags, the header, the trailer and missing required tags, in that order. reset clears the
 * header, the trailer, the body fields and the validation sets, so it belongs between messages.
 * appendTo renders the values as indented JSON-like text, and toEncoder copies them into an
 * encoder.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractResendRequestDecoder;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.ResendRequestEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class ResendRequestDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractResendRequestDecoder
{
    /**
     * Tags the body must carry, one set per instance. It stays empty when codec validation is off,
     * so no tag can then be reported missing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(4);
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // BeginSeqNo, EndSeqNo
            REQUIRED_FIELDS.add(7);
            REQUIRED_FIELDS.add(16);
        }
    }

    /**
     * Scratch sets refilled by decode. Visited tags catch repeats and unknown tags feed validate.
     * Missing tags start as a copy of REQUIRED_FIELDS and shrink as each tag is seen.
     */
    private final IntHashSet alreadyVisitedFields = new IntHashSet(4);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(4);

    /**
     * The ASCII code of the type character '2', matching MESSAGE_TYPE_AS_STRING.
     */
    public static final long MESSAGE_TYPE = 50;

    public static final String MESSAGE_TYPE_AS_STRING = "2";

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Every tag this message may carry across header, body and trailer. decode itself never reads
     * this set.
     */
    public final IntHashSet messageFields = new IntHashSet(38);

    {
        // header, body and trailer tags of this message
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
        messageFields.add(7);
        messageFields.add(16);
        messageFields.add(10);
    }

    private final TrailerDecoder trailer = new TrailerDecoder();
    /**
     * The header decoder is built with this same trailer instance.
     */
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    /**
     * Parsed value cache, holding Integer.MIN_VALUE until read. The offset and length point into
     * the buffer given to decode, and a length of 0 marks the field as absent.
     */
    private int beginSeqNo = Integer.MIN_VALUE;
    private int beginSeqNoOffset;
    private int beginSeqNoLength;

    private int endSeqNo = Integer.MIN_VALUE;
    private int endSeqNoOffset;
    private int endSeqNoLength;

    public boolean validate()
    {

        // Any reject reason left by decode is reported unchanged. reset uses -1 for no reason.
        if (rejectReason != -1)
        {
            return false;
        }

        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Only the first unknown tag in set iteration order is reported. Its reason depends on
        // whether Constants.ALL_FIELDS knows the tag.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId)
                ? 2 : 0;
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

        // Missing body tags are checked last, so a header or trailer problem is reported ahead of
        // a missing BeginSeqNo.
        if (missingFieldsIterator.hasNext()) // message specific required fields check
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }

        return true;
    }

    public TrailerDecoder trailer()
    {
        return trailer;
    }

    public HeaderDecoder header()
    {
        return header;
    }

    public int beginSeqNo()
    {
        // Parses afresh on every call while a buffer is attached and the field was seen. Otherwise
        // it returns the cached value, which is Integer.MIN_VALUE after reset.
        if (buffer != null && beginSeqNoLength > 0)
        {
            beginSeqNo = getIntFlyweight(
                buffer, beginSeqNoOffset, beginSeqNoLength, 7, Validation.CODEC_VALIDATION_ENABLED);
        }

        return beginSeqNo;
    }

    public int beginSeqNoLength()
    {
        return beginSeqNoLength;
    }

    public int endSeqNo()
    {
        // Works the same lazy way as beginSeqNo, for tag 16.
        if (buffer != null && endSeqNoLength > 0)
        {
            endSeqNo = getIntFlyweight(
                buffer, endSeqNoOffset, endSeqNoLength, 16, Validation.CODEC_VALIDATION_ENABLED);
        }

        return endSeqNo;
    }

    public int endSeqNoLength()
    {
        return endSeqNoLength;
    }

    /**
     * Returns the bytes consumed from offset, header and trailer included. The buffer is kept for
     * the lazy getters, so its bytes must stay unchanged while values are still read.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {

        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Each decode starts with every required tag marked missing and no tag marked visited.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;

        int position = offset;
        final int end = offset + length;
        // The header decoder returns how many bytes it used, which moves position to the first
        // body field.
        position += header.decode(buffer, position, length);
        while (position < end)
        {

            // Trace for the body bytes 7=5 followed by byte 1: '=' is found at position+1, so tag
            // is 7 and valueOffset is position+2. endOfField is position+3 and valueLength is 1,
            // and position then moves to position+4.
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;

            // Byte 1 ends a field. If none appears before end, the loop stops and the trailer
            // decoder gets the remaining bytes.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            // Problems are only recorded here and decoding carries on, so a later problem
            // overwrites an earlier invalidTagId and rejectReason.
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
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

                // add returns false on a repeat, so a tag seen twice is flagged. With
                // unknown-field rejection off, the default branch removes unknown tags again, so
                // their repeats pass.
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
                {
                    beginSeqNoOffset = valueOffset;
                    beginSeqNoLength = valueLength;
                    break;
                }
                case 16:
                {
                    endSeqNoOffset = valueOffset;
                    endSeqNoLength = valueLength;
                    break;
                }

                default:
                {
                    // With rejection off, unknown tags are forgotten and only a tag the trailer
                    // requires ends the body. With rejection on, any unrecognised tag that the
                    // trailer does not require is recorded, and in both cases the trailer decodes
                    // from this tag's start.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                        alreadyVisitedFields.remove(tag);
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                        unknownFields.add(tag);
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
                }
            }

            // Steps past the separator to the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        {
            // Reached when the body runs to end or a field lacks its separator. The trailer takes
            // whatever is left.
            position += trailer.decode(buffer, position, end - position);
        }

        return position - offset;
    }

    /**
     * decode clears neither the body offsets nor unknownFields, so reset is what keeps a previous
     * message's fields and unknown tags out of the next one.
     */
    public void reset()
    {
        header.reset();
        trailer.reset();

        resetMessage();
        this.buffer = null;
        // Validation state is cleared only when validation is on, which matches where decode fills
        // it.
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
        resetBeginSeqNo();
        resetEndSeqNo();

    }

    public void resetBeginSeqNo()
    {
        beginSeqNoLength = 0;
        beginSeqNo = Integer.MIN_VALUE;
    }

    public void resetEndSeqNo()
    {
        endSeqNoLength = 0;
        endSeqNo = Integer.MIN_VALUE;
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
     * The header line always gets a fixed two-space prefix, and the header is rendered one level
     * deeper. Body lines are indented at level and the closing brace at level - 1. Values come
     * from the lazy getters, so after reset an absent field prints as Integer.MIN_VALUE.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"ResendRequest\",\n");

        builder.append("  \"header\": ");
        header.appendTo(builder,level + 1);
        builder.append("\n");

        CodecUtil.indent(builder, level);
        builder.append("\"BeginSeqNo\": \"");
        builder.append(beginSeqNo());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"EndSeqNo\": \"");
        builder.append(endSeqNo());
        builder.append("\",\n");

        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public ResendRequestEncoder toEncoder(final Encoder encoder)
    {
        // The cast throws ClassCastException for any other encoder type.
        return toEncoder((ResendRequestEncoder)encoder);
    }

    public ResendRequestEncoder toEncoder(final ResendRequestEncoder encoder)
    {
        // The encoder is reset before its fields are set. Both sequence numbers are always
        // written, even when one holds the Integer.MIN_VALUE sentinel.
        encoder.reset();
        encoder.beginSeqNo(this.beginSeqNo());
        encoder.endSeqNo(this.endSeqNo());
        return encoder;
    }

}
