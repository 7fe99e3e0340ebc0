/*
 * Decodes a Logout message (type "5") from an ASCII tag=value buffer. decode lets the header
 * decoder read first, then scans the body fields and keeps the Text field (tag 58) both as a char
 * copy and as an offset/length into the buffer; the remaining bytes go to the trailer decoder,
 * which is the same instance handed to the header decoder. When the validation switches are on,
 * decode records bad, duplicate and unknown tags, and validate later reports the first problem it
 * finds. appendTo renders the decoded fields as JSON-like text, and toEncoder copies them into a
 * LogoutEncoder.
 */
package uk.co.brisalin.artio.other.decoder;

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
     * 53 is the char code of '5', so this numeric form and the string form name the same message
     * type.
     */
    public static final long MESSAGE_TYPE = 53L;
    public static final String MESSAGE_TYPE_AS_STRING = "5";
    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    /**
     * Holds the tags this message may carry: header tags, Text (58) and 10. It is filled once in
     * the constructor, and decode here does not read it.
     */
    public final IntHashSet messageFields;

    /**
     * The set starts empty and the initializer adds nothing, so decode seeds missingRequiredFields
     * with an empty set. The missing-field check in validate can only fire if a caller adds tags
     * here.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;
    private final TrailerDecoder trailer;
    private final HeaderDecoder header;

    { if (Validation.CODEC_VALIDATION_ENABLED)
    {
    }
    }

    public LogoutDecoder()
    {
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
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);
        text = new char[1];
        textWrapper = new CharArrayWrapper();
    }

    /**
     * Returns at the first problem, in this order: a reason already set by decode, an unknown tag
     * (only when unknown-field rejection is on), the header, the trailer, then a missing required
     * tag. Each failure leaves the tag in invalidTagId and a code in rejectReason.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            // When several tags are unknown, the hash set's iteration order decides which one is
            // reported.
            invalidTagId = unknownFieldsIterator.nextValue();
            // An unknown tag listed in Constants.ALL_FIELDS gets reason 2; any other tag gets 0.
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ?
                2 :
                0;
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

    public TrailerDecoder trailer()
    {
        return trailer;
    }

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
     * Pair this array with textLength(), because only that many chars belong to the current field.
     */
    public char[] text()
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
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

    public String textAsString()
    {
        return hasText ? new String(text, 0, textLength) : null;
    }

    /**
     * Zero-copy: the view points into the buffer last passed to decode, so it is only meaningful
     * while that buffer is unchanged and before reset clears the reference.
     */
    public void text(final AsciiSequenceView view)
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }
        view.wrap(buffer, textOffset, textLength);
    }

    /**
     * Returns the number of bytes consumed from offset, counting the header, the body and the
     * trailer.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        int position = offset;
        final int end = offset + length;
        // The header returns how many bytes it used, and body parsing starts right after them.
        position += header.decode(buffer, position, length);
parsingLoop:
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // A value runs up to the next byte 1. For "58=bye" followed by byte 1 at position p:
            // equalsPosition is p+2, valueOffset p+3, endOfField p+6, so valueLength is 3.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            // A field with no terminator sets reason 5 and leaves the loop, so the trailer still
            // decodes whatever bytes remain.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break parsingLoop;
            }
            final int valueLength = endOfField - valueOffset;
            // Each check overwrites the last one, so a duplicate (13) replaces a 0 or 4 set for
            // the same field, and a later field's problem replaces an earlier field's.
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
                if (! alreadyVisitedFields.add(tag))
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
                {
                    // Keeps both a char copy and the buffer location, so text() and text(view)
                    // both work.
                    hasText = true;
                    text = buffer.getChars(text, valueOffset, valueLength);
                    textOffset = valueOffset;
                    textLength = valueLength;
                    break;
                }
                default:
                {
                    // With rejection off, the tag is forgotten so that a repeat of an unknown tag
                    // is not flagged as a duplicate.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (! trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    // With rejection on, or for a trailer tag, body parsing stops here. The
                    // trailer decodes from the start of this field, and the total is measured from
                    // offset. Otherwise the unknown field is skipped.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED ||
                        trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
                }
            }
            // Moves past the delimiter to the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached after the end of the input or a malformed field, so the trailer may receive zero
        // bytes.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Call this between messages: decode never clears hasText, rejectReason or unknownFields, so a
     * stale Text or reject reason would otherwise carry over. Validation state is cleared only
     * when validation is enabled.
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
        resetText();
    }

    public void resetText()
    {
        // Only the flag is cleared. The old array, offset and length stay, but the accessors throw
        // until a new Text is decoded.
        hasText = false;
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
     * level indents the field lines, the nested header uses level+1 and the closing brace uses
     * level-1. Text is written only when it is present.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Logout\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1).append("\n");
        if (hasText())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Text\": ");
            builder.append("\"");
            builder.append(text(), 0, textLength());
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public LogoutEncoder toEncoder(final Encoder encoder)
    {
        // The cast throws ClassCastException for any other encoder type.
        return toEncoder((LogoutEncoder) encoder);
    }

    public LogoutEncoder toEncoder(final LogoutEncoder encoder)
    {
        // Resetting first stops values from an earlier use of the encoder from leaking into this
        // one. Text is copied only when present, and only up to textLength.
        encoder.reset();
        if (hasText())
        {
            encoder.text(text(), 0, textLength());
        }
        return encoder;
    }

}
