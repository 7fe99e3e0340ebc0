/*
 * Decodes a sequence-reset message made of tag=value fields split by byte 1, passing the leading
 * bytes to a HeaderDecoder and the rest to a TrailerDecoder. NewSeqNo is kept as a buffer slice
 * and parsed when read. GapFillFlag is parsed as soon as it is met and is guarded by a presence
 * flag. decode records reject details, validate turns them into one verdict by checking unknown
 * tags, the header, the trailer and missing tags in turn, and reset prepares the instance for the
 * next message. appendTo prints the values as indented text, and toEncoder copies them into an
 * encoder.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractSequenceResetDecoder;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.SequenceResetEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class SequenceResetDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractSequenceResetDecoder
{
    /**
     * Holds only NewSeqNo, and only when codec validation is on. GapFillFlag is optional.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // NewSeqNo
            REQUIRED_FIELDS.add(36);
        }
    }

    /**
     * Per-decode scratch sets. missingRequiredFields starts as a copy of REQUIRED_FIELDS and loses
     * each tag as it is seen.
     */
    private final IntHashSet alreadyVisitedFields = new IntHashSet(4);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(2);

    /**
     * The ASCII code of the type character '4'.
     */
    public static final long MESSAGE_TYPE = 52;

    public static final String MESSAGE_TYPE_AS_STRING = "4";

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Lists header and trailer tags plus body tags 123 and 36. decode does not consult this set.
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
        messageFields.add(123);
        messageFields.add(36);
        messageFields.add(10);
    }

    private final TrailerDecoder trailer = new TrailerDecoder();
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    /**
     * A boolean has no spare sentinel, so presence is tracked separately in hasGapFillFlag.
     */
    private boolean gapFillFlag;
    private boolean hasGapFillFlag = false;

    /**
     * Integer.MIN_VALUE until parsed. A length of 0 means tag 36 was not seen.
     */
    private int newSeqNo = Integer.MIN_VALUE;
    private int newSeqNoOffset;
    private int newSeqNoLength;

    public boolean validate()
    {

        // A reason left by decode short-circuits every other check.
        if (rejectReason != -1)
        {
            return false;
        }

        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Only the first unknown tag in set order is reported, with a reason chosen by membership
        // in Constants.ALL_FIELDS.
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

        // Reached only after the header and trailer pass, so a missing NewSeqNo is reported last.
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

    /**
     * Throws IllegalArgumentException when tag 123 was absent, so callers should check
     * hasGapFillFlag first.
     */
    public boolean gapFillFlag()
    {
        if (!hasGapFillFlag)
        {
            throw new IllegalArgumentException("No value for optional field: GapFillFlag");
        }

        return gapFillFlag;
    }

    public boolean hasGapFillFlag()
    {
        return hasGapFillFlag;
    }

    public int newSeqNo()
    {
        // Re-parses the buffer slice on every call while a buffer is set. After reset it returns
        // the Integer.MIN_VALUE sentinel.
        if (buffer != null && newSeqNoLength > 0)
        {
            newSeqNo = getIntFlyweight(
                buffer, newSeqNoOffset, newSeqNoLength, 36, Validation.CODEC_VALIDATION_ENABLED);
        }

        return newSeqNo;
    }

    public int newSeqNoLength()
    {
        return newSeqNoLength;
    }

    /**
     * Returns bytes consumed relative to offset. The buffer is kept for newSeqNo(), so it must
     * stay intact while values are read.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {

        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Every required tag starts as missing and no tag as visited.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;

        int position = offset;
        final int end = offset + length;
        // position moves past the bytes the header decoder reports it used.
        position += header.decode(buffer, position, length);
        while (position < end)
        {

            // For the body bytes 36=9 followed by byte 1: tag is 36, valueOffset is position+3,
            // endOfField is position+4 and valueLength is 1, so position then moves to position+5.
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;

            // Without a closing byte 1 the loop stops and the trailer gets the remaining bytes.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            // Recorded problems do not stop decoding, and the last one recorded is the one
            // validate sees.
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

                // A repeated tag fails add and is flagged. Unknown tags are removed below when
                // rejection is off, so they can repeat unflagged.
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
                case 36:
                {
                    newSeqNoOffset = valueOffset;
                    newSeqNoLength = valueLength;
                    break;
                }
                case 123:
                {
                    // Parsed at once from the value's first byte by AsciiBuffer.getBoolean, unlike
                    // newSeqNo.
                    hasGapFillFlag = true;
                    gapFillFlag = buffer.getBoolean(valueOffset);
                    break;
                }

                default:
                {
                    // With rejection off, unknown tags are skipped and only a trailer-required tag
                    // hands over to the trailer. With rejection on, any other tag the trailer does
                    // not require is recorded, and the trailer decodes from this tag's start.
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

            // Moves to the byte after the separator.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        {
            // Runs when the body reaches end or a field is cut short.
            position += trailer.decode(buffer, position, end - position);
        }

        return position - offset;
    }

    /**
     * Needed between messages because decode clears neither the body state nor unknownFields.
     * Validation sets are cleared only when validation is on.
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

    public void resetMessage()
    {
        resetGapFillFlag();
        resetNewSeqNo();

    }

    /**
     * Only the presence flag is cleared. The old boolean remains, but gapFillFlag() will no longer
     * return it.
     */
    public void resetGapFillFlag()
    {
        hasGapFillFlag = false;
    }

    /**
     * Restores the sentinel and marks tag 36 absent.
     */
    public void resetNewSeqNo()
    {
        newSeqNoLength = 0;
        newSeqNo = Integer.MIN_VALUE;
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
     * GapFillFlag is printed only when present, because gapFillFlag() would otherwise throw.
     * NewSeqNo is always printed, as Integer.MIN_VALUE when absent after reset.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"SequenceReset\",\n");

        builder.append("  \"header\": ");
        header.appendTo(builder,level + 1);
        builder.append("\n");
        if (hasGapFillFlag())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"GapFillFlag\": \"");
            builder.append(gapFillFlag());
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level);
        builder.append("\"NewSeqNo\": \"");
        builder.append(newSeqNo());
        builder.append("\",\n");

        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    /**
     * A non-SequenceResetEncoder argument fails the cast with ClassCastException.
     */
    public SequenceResetEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((SequenceResetEncoder)encoder);
    }

    public SequenceResetEncoder toEncoder(final SequenceResetEncoder encoder)
    {
        // GapFillFlag is copied only when present. NewSeqNo is always set, sentinel included.
        encoder.reset();
        if (this.hasGapFillFlag())
        {
            encoder.gapFillFlag(this.gapFillFlag());
        }
        encoder.newSeqNo(this.newSeqNo());
        return encoder;
    }

}
