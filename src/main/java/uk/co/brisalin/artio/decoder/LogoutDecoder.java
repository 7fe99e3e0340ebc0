/*
 * Decodes a message whose only body field is tag 58, keeping both a char copy of its value and its
 * offset and length in the source buffer. Header and trailer parsing go to their own decoders.
 * decode() runs the header decoder, then walks the body fields, then passes the rest to the
 * trailer decoder; with validation on, it records non-positive, empty, duplicate and unknown tags
 * as it goes. validate() then reports the first problem as an invalid tag and reject reason. Field
 * values and the validation sets persist between decodes, so reset() belongs between messages.
 */
package uk.co.brisalin.artio.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.LogoutEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class LogoutDecoder extends CommonDecoderImpl implements MessageDecoder, AbstractLogoutDecoder
{
    /**
     * This set is empty here, so decode copies an empty set into missingRequiredFields and
     * validate never finds a missing body field.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);
    /**
     * alreadyVisitedFields flags repeated tags within one decode, unknownFields collects tags the
     * switch does not handle, and missingRequiredFields starts each decode as a copy of
     * REQUIRED_FIELDS and shrinks as tags arrive.
     */
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    public LogoutDecoder()
    {
        // The block is empty because there are no required body fields to register.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
        }

        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(0);

        // Lists every header, body and trailer tag of this message type; decode itself does not
        // consult it.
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
        messageFields.add(58);
        messageFields.add(10);

        // The trailer is built first because the header decoder takes it as a constructor
        // argument.
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);
        // decode stores whatever array getChars returns, so this one-char starting array may be
        // replaced.
        text = new char[1];
        textWrapper = new CharArrayWrapper();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: an error recorded during decode,
     * the first unknown tag, the header, the trailer, then the first missing required field. Each
     * failure sets invalidTagId and rejectReason.
     */
    public boolean validate()
    {
        // -1 means no error recorded, so a repeat call after a failure returns false with the same
        // details.
        if (rejectReason != -1)
        {
            return false;
        }

        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ?
                2 : 0;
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
    public static final byte[] MESSAGE_TYPE_BYTES = "5".getBytes(StandardCharsets.US_ASCII);

    public TrailerDecoder trailer()
    {
        return trailer;
    }


    public HeaderDecoder header()
    {
        return header;
    }


    public final IntHashSet messageFields;

    /**
     * 53 is the character code of "5", the message type as a number.
     */
    public static final long MESSAGE_TYPE = 53L;

    public static final String MESSAGE_TYPE_AS_STRING = "5";

    private final TrailerDecoder trailer;

    private final HeaderDecoder header;

    private char[] text;

    private boolean hasText;

    private int textOffset;

    private int textLength;

    private final CharArrayWrapper textWrapper;

    /**
     * The array can be longer than the value, so read only the first textLength() chars.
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

    /**
     * Unlike the other accessors, this returns null instead of throwing when Text is absent.
     */
    public String textAsString()
    {
        return hasText ? new String(text, 0, textLength) : null;
    }

    /**
     * Wraps the raw bytes of the buffer passed to decode, not the copied chars, so the view
     * depends on that buffer's current contents.
     */
    public void text(final AsciiSequenceView asciiSequenceView)
    {
        if (!hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }

        asciiSequenceView.wrap(buffer, textOffset, textLength);
    }

    /**
     * Returns the bytes consumed counted from offset. Example: for a body "58=Bye" followed by
     * byte 1, valueOffset points past '=', valueLength is 3, and position moves past the byte 1
     * before the next field.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;

        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Validation state is prepared here per decode, so each message starts with all
            // required tags missing and none visited.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;

        int position = offset;
        final int end = offset + length;

        // The header decoder returns how many bytes it read, so the body loop starts right after
        // the header.
        position += header.decode(buffer, position, length);

        while (position < end)
        {
            // With no further '=' the method returns position at once, without calling the trailer
            // decoder.
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            final int tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // A value with no byte-1 delimiter gets reason 5 and ends the loop, and the trailer
            // decoder still runs on what remains.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These checks only record the problem and decoding continues; a later problem
                // overwrites an earlier one.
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

                // IntHashSet.add returns false when the tag is already present, which marks a
                // repeated tag.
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
                    hasText = true;
                    text = buffer.getChars(this.text, valueOffset, valueLength);
                    this.textOffset = valueOffset;
                    this.textLength = valueLength;

                    break;
                default:
                    // When unknown fields are allowed, the tag leaves the visited set, so a second
                    // occurrence is not reported as a duplicate.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else
                    {
                        // Trailer tags are not counted as unknown because the trailer decoder
                        // handles them.
                        if (!trailer.REQUIRED_FIELDS.contains(tag))
                        {
                            unknownFields.add(tag);
                        }
                    }

                    // An unhandled tag ends the body: the trailer decoder parses from this field
                    // on and the method returns. If unknown fields are allowed, only trailer tags
                    // do this and other unknown tags are skipped.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }

            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // Reached when the input runs out or the loop breaks on a malformed field.
        position += trailer.decode(buffer, position, end - position);

        return position - offset;
    }

    /**
     * Also drops the buffer reference, so the AsciiSequenceView accessor must not be used
     * afterwards. With validation on, both markers go back to -1 and the sets are emptied.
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
        // Only the flag is cleared; old chars stay in text, but the accessors treat the field as
        // absent.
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
     * level sets the indentation of the fields, and the closing brace is indented one level less;
     * Text is left out when absent.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);

        builder.append("\"MessageName\": \"Logout\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        if (hasText())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"Text\": \"").append(text(), 0, textLength()).append("\",\n");
        }

        CodecUtil.indent(builder, level - 1);
        builder.append("}");

        return builder;
    }

    public LogoutEncoder toEncoder(final Encoder encoder)
    {
        // The cast throws ClassCastException if the encoder is not a LogoutEncoder.
        return toEncoder((LogoutEncoder)encoder);
    }

    /**
     * Text is copied only when present, so after the reset an absent field stays unset in the
     * encoder.
     */
    public LogoutEncoder toEncoder(final LogoutEncoder encoder)
    {
        encoder.reset();
        if (hasText())
        {
            encoder.text(text(), 0, textLength());
        }
        return encoder;
    }

}
