/*
 * Decodes one tag=value message whose body has a single optional text field, reading it in place
 * from an AsciiBuffer. decode runs the header decoder first. It then walks fields ended by byte 1,
 * keeping the text value as an offset and length into the buffer, and hands the rest to the
 * trailer decoder when it meets a tag it does not handle. Accessors read from that buffer later,
 * so the buffer must keep its bytes until reset. validate reports problems found during decoding
 * or by the header and trailer decoders, while appendTo and toEncoder read back through the
 * accessors.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.ExampleMessageEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * One instance holds one decoded message at a time. Call reset before the next decode, because
 * decode itself never clears the text presence flag.
 */
public class ExampleMessageDecoder
    extends CommonDecoderImpl
     implements MessageDecoder
{
    /**
     * Copied into missingRequiredFields at the start of each decode. Nothing is added to it here,
     * so this class never reports a missing body field.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);
    /**
     * Tags seen in the current decode; a failed add marks a repeated tag.
     */
    private final IntHashSet alreadyVisitedFields;
    /**
     * Unhandled tags, collected only when unknown-field rejection is enabled, and read by
     * validate.
     */
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    public ExampleMessageDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }

        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(0);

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
        messageFields.add(58);
        messageFields.add(10);

        // The trailer is built first because the header decoder takes it as a constructor
        // argument.
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);

        // One-element placeholder that text() replaces with whatever array buffer.getChars
        // returns.
        text = new char[1];
        textWrapper = new CharArrayWrapper();
    }

    @Override
    public boolean validate()
    {
        // A reason already set during decode is returned at once, before any other check runs.
        if (rejectReason != -1)
        {
            return false;
        }

        IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Only the first unknown tag is reported: rejectReason becomes 2 when Constants.ALL_FIELDS
        // contains the tag, and 0 otherwise.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ? 2 : 0;
            return false;
        }

        // Header and trailer are checked before missing fields, so a header fault is reported
        // instead of a missing field.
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

    /**
     * ASCII code of the type string "B".
     */
    public static final long MESSAGE_TYPE = 66L;
    public static final String MESSAGE_TYPE_AS_STRING = "B";

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;

    @Override
    public TrailerDecoder trailer()
    {
        return trailer;
    }

    private final HeaderDecoder header;

    @Override
    public HeaderDecoder header()
    {
        return header;
    }

    private char[] text;
    private boolean hasText;
    private int textOffset;
    private int textLength;
    private final CharArrayWrapper textWrapper;

    /**
     * Copies the value out of the buffer on each call. Only the first textLength() characters
     * belong to the current value.
     */
    public char[] text()
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }

        // With no buffer or a zero length, the previously held array is returned unchanged.
        if (buffer != null && textLength > 0)
        {
            text = buffer.getChars(text, textOffset, textLength);
        }

        return text;
    }

    public boolean hasText()
    {
        return hasText;
    }

    public int textLength()
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }

        return textLength;
    }

    /**
     * Returns null when the field is absent, where text() and textLength() throw instead.
     */
    public String textAsString()
    {
        return hasText ? buffer.getStringWithoutLengthAscii(textOffset, textLength) : null;
    }

    /**
     * Points the view at the bytes in the buffer without copying, so it reflects later changes to
     * that buffer.
     */
    public void text(AsciiSequenceView view)
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }

        view.wrap(buffer, textOffset, textLength);
    }

    @Override
    public int decode(
        final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Every required tag starts out missing, and each tag is removed as it appears.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;

        final int end = offset + length;
        int position = offset;


        // The header decoder consumes its fields and returns how many bytes it used, so the body
        // loop starts after them.
        position += header.decode(buffer, position, length);

        while (position < end)
        {
            // With no '=' left, the method returns the current position as is.
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            // Example: for "58=hi" followed by byte 1, with '5' at 14, '=' is at 16, valueOffset
            // is 17 and the separator is at 19. That gives valueLength 2, and the next field
            // starts at 20.
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These checks record a reason but do not stop the loop, so a later problem
                // overwrites invalidTagId and rejectReason.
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
                case 58:
                    // Only the offset and length are kept; the characters are read from the buffer
                    // when an accessor is called.
                    this.hasText = true;
                    this.textOffset = valueOffset;
                    this.textLength = valueLength;
                    break;

                default:
                    // Without rejection, the tag is forgotten so a repeat is not flagged as a
                    // duplicate. Unless the tag is trailer-required, the loop then skips the
                    // field.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && !trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        break;
                    }
                    // Reached for a trailer-required tag, or for any unhandled tag when rejection
                    // is on. The trailer decoder takes over from the start of this field, and body
                    // decoding ends.
                    position += trailer.decode(buffer, position, end - position);
                    return position - offset;
            }

            // Steps past the separator byte, never moving position backward.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // After the loop, the trailer decoder reads what remains, and the result counts bytes from
        // offset.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    @Override
    public void reset()
    {
        header.reset();
        trailer.reset();

        resetMessage();
        // Dropping the buffer makes the copying accessors skip reading and the string accessor
        // return null.
        buffer = null;
        // invalidTagId and rejectReason return to -1 only when validation is enabled. validate
        // treats any other rejectReason as a failure.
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
        resetText();
    }

    public void resetText()
    {
        // Only the flag is cleared; offset and length keep their old values but are hidden by the
        // hasText checks.
        hasText = false;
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
        // level sets indentation: the header is written one level deeper, and the Text entry
        // appears only when present.
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"ExampleMessage\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        if (hasText())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Text\": \"");
            builder.append(text(), 0, textLength());
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    @Override
    public ExampleMessageEncoder toEncoder(final Encoder encoder)
    {
        // The cast throws ClassCastException for an encoder of another message type.
        return toEncoder((ExampleMessageEncoder)encoder);
    }

    public ExampleMessageEncoder toEncoder(final ExampleMessageEncoder encoder)
    {
        // Resetting first keeps values from an earlier use of the encoder out of the result.
        encoder.reset();
        if (hasText())
        {
            encoder.text(text(), 0, textLength());
        }
        return encoder;
    }
}
