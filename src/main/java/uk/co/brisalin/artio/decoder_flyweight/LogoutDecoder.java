/*
 * Decodes a Logout message in place from an AsciiBuffer. decode passes the header to a
 * HeaderDecoder, scans the body's tag=value fields noting only where Text (tag 58) sits, and gives
 * the rest to a TrailerDecoder. The Text accessors read from the stored buffer, so that buffer
 * must keep the message's bytes until reset. With validation enabled, decode collects reject
 * reasons and seen, unknown and missing tags, which validate later merges with the header's and
 * trailer's checks into one invalid tag and reason.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.LogoutEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractLogoutDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class LogoutDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractLogoutDecoder
{
    /**
     * 53 is the ASCII code of the type character "5", matching MESSAGE_TYPE_AS_STRING.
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
        this.messageFields.add(58);
        this.messageFields.add(10);
        // The trailer must exist before the header decoder, which is given a reference to it.
        this.trailer = new TrailerDecoder();
        this.header = new HeaderDecoder(this.trailer);
        this.text = new char[1];
        this.textWrapper = new CharArrayWrapper();
    }

    /**
     * The first failure wins, in this order: a reason set during decode, an unknown tag (when
     * unknown-field rejection is on), the header, the trailer, then a missing required tag. The
     * tag and reason found are stored for later reporting.
     */
    public boolean validate()
    {
        // reset sets -1 as the no-reason value, so anything else means decode already hit a
        // problem.
        if (this.rejectReason != -1)
        {
            return false;
        }
        IntHashSet.IntIterator missingFieldsIterator = this.missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = this.unknownFields.iterator();
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            this.invalidTagId = unknownFieldsIterator.nextValue();
            // Reason 2 for a tag listed in Constants.ALL_FIELDS, 0 for one that is not.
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
        // This set is copied from REQUIRED_FIELDS, which starts empty, so unless that is filled
        // nothing is reported here.
        if (missingFieldsIterator.hasNext())
        {
            this.invalidTagId = missingFieldsIterator.nextValue();
            this.rejectReason = 1;
            return false;
        }
        return true;
    }

    /**
     * The message type "5" as a char array and as US-ASCII bytes.
     */
    public static final char[] MESSAGE_TYPE_CHARS = "5".toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = "5".getBytes(StandardCharsets.US_ASCII);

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
    private char[] text;
    /**
     * The flag records whether tag 58 was seen; offset and length point at its value in the
     * buffer.
     */
    private boolean hasText;
    private int textOffset;
    private int textLength;
    private final CharArrayWrapper textWrapper;

    /**
     * Each call copies the bytes from the buffer into the char array, keeping the array getChars
     * returns. Only the first textLength() chars are valid, since the array may be longer; throws
     * when Text was absent.
     */
    public char[] text()
    {
        if (!this.hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }
        if (buffer != null && textLength > 0)
        {
            text = buffer.getChars(text, textOffset, textLength);
        }
        return this.text;
    }

    public boolean hasText()
    {
        return this.hasText;
    }

    public int textLength()
    {
        if (!this.hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }
        return this.textLength;
    }

    public String textAsString()
    {
        // Gives null for an absent field rather than throwing; otherwise a new String built from
        // the buffer bytes.
        return this.hasText ? this.buffer.getStringWithoutLengthAscii(textOffset, textLength) : null;
    }

    /**
     * Wraps the caller's view over the value's bytes without copying; it stays valid only while
     * the buffer holds this message.
     */
    public void text(final AsciiSequenceView view)
    {
        if (!this.hasText)
        {
            throw new IllegalArgumentException("No value for optional field: Text");
        }
        view.wrap(buffer, textOffset, textLength);
    }

    /**
     * Built empty, so a Logout body has no required tags.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(0);
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    /**
     * Returns bytes consumed from offset. Example: a 40-byte header from offset 0, then "58=Bye"
     * plus SOH at 40..46; '=' is at 42, so valueOffset is 43 and length 3, position moves to 47,
     * and the result is 47 plus the trailer's bytes.
     */
    @Override
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        // Reseeding these sets per call keeps one message's tags out of the next one's checks.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            this.missingRequiredFields.copy(REQUIRED_FIELDS);
            this.alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;

        int position = offset;

        // Adding the header's consumed byte count moves position to the first body field.
        position += this.header.decode(buffer, position, length);

        while (position < end)
        {
            // No '=' left means no more fields; decode returns the current position without
            // decoding the trailer.
            int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // A field ends at the SOH byte (value 1); if none comes before end, reason 5 is set
            // and the loop exits, and the trailer decodes from that field's start.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                this.rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Tags of zero or below give reason 0, empty values reason 4, repeated tags reason
                // 13; a later problem overwrites an earlier one.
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
                // Only the position of the value is kept here.
                case 58: //Text(58)

                    this.hasText = true;
                    this.textOffset = valueOffset;
                    this.textLength = valueLength;
                    break;
                default:

                    // With rejection off, unrecognised tags are removed from the seen set so their
                    // repeats never count as duplicates, and the field is skipped; with it on,
                    // they are noted as unknown unless the trailer requires them.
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
                    // On this path the trailer decoder takes over from this field's start, since
                    // position has not moved past it, and decode returns immediately.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || this.trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += this.trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }

            // Advance past the SOH onto the next field.
            if (position < (endOfField + 1))
            {
                position = endOfField + 1;
            }
        }

        // Runs once the body is exhausted or a field was unterminated; the trailer decodes what
        // remains.
        position += this.trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Clears header, trailer and the Text flag and drops the buffer. Validation state is cleared
     * only when validation is enabled, mirroring decode.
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
     * Resetting the flag suffices; the old offset and length are ignored while it is false.
     */
    public void resetMessage()
    {
        this.resetText();
    }

    public void resetText()
    {
        this.hasText = false;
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
     * Builds a JSON-like text, with the header one level deeper and the closing brace one level
     * shallower; Text is included only when present.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");

        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Logout\",\n");
        builder.append("  \"header\": ");
        this.header.appendTo(builder, level + 1);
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

    /**
     * Throws ClassCastException when the encoder is not a LogoutEncoder.
     */
    public LogoutEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((LogoutEncoder)encoder);
    }

    /**
     * The encoder is reset before copying, so only this message's Text, if present, ends up in it.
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
