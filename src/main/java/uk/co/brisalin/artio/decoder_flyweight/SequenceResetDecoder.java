/*
 * Decodes a sequence-reset message of type "4" in place from an ASCII tag=value buffer: NewSeqNo
 * (tag 36) is stored as an offset and length and parsed when read, while GapFillFlag (tag 123) is
 * converted to a boolean during decode and tracked with a presence flag. Header and trailer
 * decoders handle the fields before and after the body, and validate later reports problems
 * recorded during decode, such as repeated, empty, unknown or missing required tags. Since decode
 * does not clear earlier field values or reject state, reset belongs between messages.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.SequenceResetEncoder;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractSequenceResetDecoder;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class SequenceResetDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractSequenceResetDecoder
{
    /**
     * With validation off this stays empty, so a missing NewSeqNo is never reported.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);

    /**
     * Tags seen in the current decode; a failed add marks a repeated tag (reason 13).
     */
    private final IntHashSet alreadyVisitedFields;
    /**
     * Unrecognised tags, gathered only under unknown-field rejection and cleared only by reset.
     */
    private final IntHashSet unknownFields;
    /**
     * Required tags still unseen, copied from REQUIRED_FIELDS at the start of each decode.
     */
    private final IntHashSet missingRequiredFields;

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(36);
        }
        alreadyVisitedFields = new IntHashSet(4);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(2);
    }

    @Override
    public boolean validate()
    {
        // A reason recorded during decode wins over every later check; -1, set by reset under
        // validation, means none.
        if (this.rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // The first failing check decides the report: unknown tags, then header, then trailer,
        // then missing required fields.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // Reason 2 for an unknown tag that is listed in Constants.ALL_FIELDS, reason 0 for any
            // other.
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
        // Only one missing tag is reported, whichever the iterator yields first.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }

        return true;
    }

    /**
     * gapFillFlag is meaningful only while hasGapFillFlag is true; resetting clears the presence
     * flag but leaves the old boolean.
     */
    private boolean gapFillFlag;
    private boolean hasGapFillFlag = false;
    /**
     * Integer.MIN_VALUE is returned while NewSeqNo is absent or after reset.
     */
    private int newSeqNo = Integer.MIN_VALUE;
    private int newSeqNoOffset;
    private int newSeqNoLength;

    /**
     * 52 is the ASCII code of the single-character type "4".
     */
    public static final long MESSAGE_TYPE = 52L;
    public static final String MESSAGE_TYPE_AS_STRING = "4";
    public static final char[] MESSAGE_TYPE_CHARS  = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES  = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Tag numbers listed for this message type; in the body, decode itself recognises only 36 and
     * 123.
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
        messageFields.add(123);
        messageFields.add(36);
        messageFields.add(10);
    }

    /**
     * The trailer is initialised first because the header's constructor takes it, and field
     * initialisers run in textual order.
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
    public boolean gapFillFlag()
    {
        // Callers must check hasGapFillFlag first, because an absent flag throws
        // IllegalArgumentException instead of yielding a default.
        if (!hasGapFillFlag)
        {
            throw new IllegalArgumentException("No value for optional field: GapFillFlag");
        }
        return gapFillFlag;
    }

    @Override
    public boolean hasGapFillFlag()
    {
        return hasGapFillFlag;
    }

    @Override
    public int newSeqNo()
    {
        // Re-parsed from the buffer on every call; with no buffer or a zero length the cached
        // value, Integer.MIN_VALUE after reset, is returned.
        if (buffer != null && newSeqNoLength > 0)
        {
            this.newSeqNo =
                getIntFlyweight(buffer, newSeqNoOffset, newSeqNoLength, 36, Validation.CODEC_VALIDATION_ENABLED);
        }
        return newSeqNo;
    }

    /**
     * Zero when tag 36 was absent since the last reset or arrived with an empty value.
     */
    public int newSeqNoLength()
    {
        return newSeqNoLength;
    }

    @Override
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        // position stays absolute, while the normal return value counts bytes consumed from
        // offset.
        int position = offset;
        int seenFieldCount = 0;

        // Per-message validation state is re-armed here, but invalidTagId and rejectReason are not
        // cleared.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        final int end = offset + length;

        // The body loop begins right after the bytes the header decoder consumed.
        position += header.decode(buffer, position, length);

        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            // Example: for "36=10" followed by SOH at position p, the '=' is at p+2, the tag is
            // 36, the value starts at p+3 and the SOH is at p+5, so valueLength is 2.
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // fields are terminated by SOH
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            // An unterminated field records reason 5 and leaves the loop, and the trailer decoder
            // still gets the rest.
            if (endOfField == -1 || equalsPosition == -1)
            {
                this.rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Later faults overwrite earlier ones, so validate reports the last faulty field:
                // 0 for a non-positive tag, 4 for an empty value, 13 for a repeat.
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
                case 36:
                    // Stored as a position only; newSeqNo parses it on demand.
                    this.newSeqNoOffset = valueOffset;
                    this.newSeqNoLength = valueLength;
                    break;
    
                case 123:
                    // Unlike NewSeqNo, the flag is converted at once from the value's first byte
                    // and kept as a boolean.
                    this.hasGapFillFlag = true;
                    this.gapFillFlag = buffer.getBoolean(valueOffset);
                    break;
    
                default:
                    // With rejection off, the tag is dropped from the duplicate set so
                    // unrecognised tags may repeat, and non-trailer fields are skipped.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else
                    if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        // Trailer tags are not treated as unknown; they end the body.
                        unknownFields.add(tag);
                    }
                    // The trailer decodes from the start of this field, because position has not
                    // moved past it yet.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }

            // Advances past the SOH to the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // The trailer decoder takes whatever remains after the loop stops.
        position += trailer.decode(buffer, position, end - position);

        return position - offset;
    }

    @Override
    public void reset()
    {
        // Reject state and tag sets are cleared only under validation; body fields and the buffer
        // are always cleared.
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
        resetGapFillFlag();
        resetNewSeqNo();
    }

    public void resetGapFillFlag()
    {
        // Only presence is cleared, so gapFillFlag throws until a new tag 123 is decoded.
        this.hasGapFillFlag = false;
    }
    public void resetNewSeqNo()
    {
        // A zero length stops newSeqNo from reading the old buffer.
        newSeqNoLength = 0;
        this.newSeqNo = Integer.MIN_VALUE;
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
        // GapFillFlag is written only when present, since its accessor throws otherwise; an absent
        // NewSeqNo prints as "-2147483648".
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"SequenceReset\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        if (hasGapFillFlag())
        {
        CodecUtil.indent(builder, level);
        builder.append("\"GapFillFlag\": \"")
            .append(gapFillFlag()).append("\",\n");
        }
        CodecUtil.indent(builder, level);
        builder.append("\"NewSeqNo\": \"")
            .append(newSeqNo()).append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    @Override
    public SequenceResetEncoder toEncoder(final Encoder encoder)
    {
        // Throws ClassCastException if the encoder is for another message type.
        return toEncoder((SequenceResetEncoder)encoder);
    }

    public SequenceResetEncoder toEncoder(final SequenceResetEncoder encoder)
    {
        // The flag is copied only when present, while NewSeqNo is always copied, as
        // Integer.MIN_VALUE if absent.
        encoder.reset();
        if (hasGapFillFlag())
        {
            encoder.gapFillFlag(gapFillFlag());
        }
        encoder.newSeqNo(newSeqNo());
        return encoder;
    }    
}
