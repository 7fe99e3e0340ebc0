/*
 * Decodes a logout message in place from an ASCII buffer. decode hands the header to
 * HeaderDecoder, then records only the offset and length of the Text value (tag 58), and passes
 * the rest to TrailerDecoder. The Text accessors read from the stored buffer on each call, so they
 * only reflect that buffer's current bytes until reset. Problems found during decode are kept in
 * rejectReason and invalidTagId, and validate reports them together with the header and trailer
 * results. appendTo and toEncoder read through the same accessors.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractLogoutDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.LogoutEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class LogoutDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractLogoutDecoder
{
    /**
     * Empty here, so the copy made at the start of each decode leaves missingRequiredFields empty.
     * The missing-field check in validate therefore finds nothing for the body.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);

    /**
     * alreadyVisitedFields catches repeated tags. unknownFields collects tags this decoder does
     * not handle when unknown-field rejection is on.
     */
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    /**
     * 53 is the character code of '5', the message type in MESSAGE_TYPE_AS_STRING.
     */
    public static final long MESSAGE_TYPE = 53L;
    public static final String MESSAGE_TYPE_AS_STRING = "5";

    public LogoutDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }
        this.alreadyVisitedFields = new IntHashSet(2);
        this.unknownFields = new IntHashSet(10);
        this.missingRequiredFields = new IntHashSet(0);

        // Holds 18 tag numbers, including 58 for Text; the initial capacity of 36 leaves room
        // above that count.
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
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);
        // A one-char placeholder; text() replaces it with whatever array buffer.getChars returns.
        text = new char[1];
        textWrapper = new CharArrayWrapper();
    }

    @Override
    public boolean validate()
    {
        // Checks run in a fixed order: a reject already recorded by decode, then unknown tags,
        // header, trailer and missing required fields. Only the first failure is reported.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            // The reported tag is whichever one the hash set's iterator yields first, not
            // necessarily the first one seen in the message.
            invalidTagId = unknownFieldsIterator.nextValue();
            // known tag but not for this message type, otherwise an invalid tag number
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
            rejectReason = 1;
            return false;
        }
        return true;
    }

    public static final char[] MESSAGE_TYPE_CHARS = "5".toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;
    private final TrailerDecoder trailer;
    private final HeaderDecoder header;
    private char[] text;
    private boolean hasText;
    private int textOffset;
    private int textLength;
    private final CharArrayWrapper textWrapper;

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
    public char[] text()
    {
        // Throws when Text was absent. Otherwise each call copies textLength chars starting at
        // textOffset out of the current buffer.
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: " + "Text");
        }
        // With an empty value, the chars copied last time are returned unchanged.
        if (buffer != null)
        {
            if (textLength > 0)
            {
                text = buffer.getChars(text, textOffset, textLength);
            }
        }
        return text;
    }

    @Override
    public boolean hasText()
    {
        return hasText;
    }

    @Override
    public int textLength()
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: " + "Text");
        }
        return textLength;
    }

    @Override
    public String textAsString()
    {
        // Unlike text(), this returns null instead of throwing when Text is absent.
        return hasText ? buffer.getStringWithoutLengthAscii(textOffset, textLength) : null;
    }

    @Override
    public void text(final AsciiSequenceView view)
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: " + "Text");
        }
        // The view wraps the decoder's buffer without copying, so it is only meaningful while
        // those bytes stay unchanged.
        view.wrap(buffer, textOffset, textLength);
    }


    @Override
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Per-message validation state is refilled here, so decoding again without reset still
            // starts with a clean duplicate and required-field check.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        int endOfField;
        int tag;

        int position = offset;
        final int end = offset + length;

        // header.decode returns the number of bytes it consumed, so position moves to the first
        // body field.
        position += header.decode(buffer, position, length);

        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            // The tag is parsed from the digits between the field start and '='.
            tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // fields are terminated by the SOH character
            endOfField = buffer.scan(valueOffset, end, (byte) 1);
            // With no SOH after the value, the field is truncated. The loop stops and the trailer
            // decodes from the start of that field.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Each check overwrites the previous values, so only the last problem survives.
                // For example, a repeated 58 with an empty value first sets reason 4, and the
                // duplicate check then replaces it with 13.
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
                    // Only the location is stored; the value is not copied here.
                    hasText = true;
                    textOffset = valueOffset;
                    textLength = valueLength;
                    break;

                default:
                    // When rejection is off, the tag is removed from the visited set, so repeats
                    // of unhandled tags are not flagged as duplicates. When rejection is on, tags
                    // outside the trailer's required set are recorded as unknown.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    // The trailer then decodes from the start of this field. With rejection on,
                    // the first unhandled tag ends body parsing: for "58=x|10=123|" the trailer
                    // starts at 10.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end-position);
                        return position - offset;
                    }
            }
            // Moves past the SOH, ready for the next field.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // Reached when the loop runs out of input or stops on a truncated field. The return value
        // counts bytes from offset, header included.
        position += trailer.decode(buffer, position, end-position);

        return position - offset;
    }

    @Override
    public void reset()
    {
        header.reset();
        trailer.reset();
        resetMessage();
        // After reset, hasText is false, so the text accessors throw and textAsString returns null
        // until the next decode.
        buffer = null;
        // The reject and validation sets are cleared only when validation is enabled, matching the
        // only branch that fills them.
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
    public StringBuilder appendTo(final StringBuilder builder, int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Logout\",\n");

        builder.append("  \"header\": ");
        // The header is nested one indentation level deeper than the message's own fields.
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
    public LogoutEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((LogoutEncoder) encoder);
    }

    public LogoutEncoder toEncoder(final LogoutEncoder encoder)
    {
        // The encoder is reset first so values from its earlier use do not carry over. Only Text
        // is copied, and header fields are not transferred.
        encoder.reset();


        if (hasText())
        {
            encoder.text(text(), 0, textLength());
        }
        return encoder;
    }
}
