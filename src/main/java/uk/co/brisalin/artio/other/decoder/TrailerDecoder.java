/*
 * Decodes the trailer fields of a message, capturing CheckSum (tag 10), and records validation
 * problems for validate to report. Each decode walks tag=value fields ended by byte 1 and returns
 * the bytes consumed. CheckSum is kept both as copied chars and as an offset and length into the
 * buffer. A message decoder such as TestRequestDecoder calls decode on the bytes left after its
 * body, and delegates validate and reset to it.
 */
package uk.co.brisalin.artio.other.decoder;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.builder.TrailerEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class TrailerDecoder extends CommonDecoderImpl
{
    /**
     * Holds tag 10 only when codec validation is on; message decoders read it to decide where
     * their body ends.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    public TrailerDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(10);
        }
        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(2);
        checkSum = new char[1];
        checkSumWrapper = new CharArrayWrapper();
    }

    /**
     * A reason recorded during decode takes priority; otherwise the check sum tag must have been
     * seen.
     */
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }
        IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }
        return true;
    }

    private char[] checkSum;

    private int checkSumOffset;

    private int checkSumLength;

    private final CharArrayWrapper checkSumWrapper;

    public char[] checkSum()
    {
        return checkSum;
    }

    public int checkSumLength()
    {
        return checkSumLength;
    }

    public String checkSumAsString()
    {
        return new String(checkSum, 0, checkSumLength);
    }

    public void checkSum(final AsciiSequenceView view)
    {
        view.wrap(buffer, checkSumOffset, checkSumLength);
    }

    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // The required set is reset on each decode, so each message is checked on its own.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position; // Stop if we don't have a whole field
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // Example: 10=123 then byte 1 at p gives valueOffset p+3, endOfField p+6 and
            // valueLength 3.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            // No terminator before end: the reason is recorded, and decoding stops with position
            // at this field.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    rejectReason = 0;
                }
                else
                {
                    if (valueLength == 0)
                    {
                        invalidTagId = tag;
                        rejectReason = 4;
                    }
                }
                // Repeated tags are flagged, but the later value still replaces the earlier one.
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13;
                }
                missingRequiredFields.remove(tag);
                ++seenFieldCount;
            }
            switch (tag)
            {
                case 10:
                {
                    // The returned array is kept, since getChars may hand back a different one.
                    checkSum = buffer.getChars(checkSum, valueOffset, valueLength);
                    this.checkSumOffset = valueOffset;
                    this.checkSumLength = valueLength;
                    break;
                }
                default:
                    // Skipped field id
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        // With rejection off, unrecognised tags leave the visited set, so their
                        // repeats go unflagged.
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    // With rejection on, any tag other than CheckSum stops decoding at the start
                    // of that field, so the field is not counted as consumed.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || REQUIRED_FIELDS.contains(tag))
                    {
                        return position - offset;
                    }
            }
            if (position < endOfField + 1)
            {
                // Move past the byte-1 terminator.
                position = endOfField + 1;
            }
        }
        return position - offset;
    }

    public void reset()
    {
        // The buffer is dropped, so checkSum(AsciiSequenceView) must not be called until the next
        // decode.
        buffer = null;
        // The char array is left as it is; a zero length hides its old contents.
        checkSumOffset = 0;
        checkSumLength = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            invalidTagId = -1;
            rejectReason = -1;
            missingRequiredFields.clear();
            unknownFields.clear();
            alreadyVisitedFields.clear();
        }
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
     * level sets the indentation; the closing brace uses one level less so it lines up with the
     * parent.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Trailer\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"CheckSum\": \"");
        builder.append(checkSum(), 0, checkSumLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public TrailerEncoder toEncoder(final Encoder encoder)
    {
        // Throws ClassCastException for any other encoder type.
        return toEncoder((TrailerEncoder)encoder);
    }

    public TrailerEncoder toEncoder(final TrailerEncoder encoder)
    {
        // The encoder is reset first, so it holds only this decoder's CheckSum.
        encoder.reset();
        encoder.checkSum(checkSum(), 0, checkSumLength());
        return encoder;
    }
}
