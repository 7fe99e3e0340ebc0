/*
 * Decodes the trailer fields that follow a message body and records where the value of tag 10
 * (CheckSum) lies in the buffer. The owning message decoder calls decode() at its first trailer
 * field and adds the returned byte count to its position. validate() reports a reason found while
 * decoding, or else a missing tag 10.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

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

@SuppressWarnings("all")
public class TrailerDecoder
    extends CommonDecoderImpl
{
    /**
     * Holds 10 only when codec validation is enabled; the TestRequest decoder also reads it to
     * decide when to hand over.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);

    /**
     * Tags met in the current decode, for flagging repeats with reason 13.
     */
    private final IntHashSet alreadyVisitedFields;

    private final IntHashSet unknownFields;
    /**
     * Copied from REQUIRED_FIELDS at each validated decode and reduced as tags are parsed.
     */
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

    public boolean validate()
    {
        // A reason recorded during decode takes priority over a missing CheckSum.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();


        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            // required tag missing
            rejectReason = 1;
            return false;
        }

        return true;
    }



    /**
     * Starts as a one-element array and is replaced by whatever buffer.getChars returns.
     */
    private char[] checkSum;
    private int checkSumOffset;
    private int checkSumLength;

    private final CharArrayWrapper checkSumWrapper;

    /**
     * Copies from the buffer only when one is attached and the length is positive, so only the
     * first checkSumLength() chars are current.
     */
    public char[] checkSum()
    {
        if (buffer != null && checkSumLength > 0)
        {
            checkSum = buffer.getChars(checkSum, checkSumOffset, checkSumLength);
        }
        return checkSum;
    }

    public int checkSumLength()
    {
        return checkSumLength;
    }

    public String checkSumAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(checkSumOffset, checkSumLength) : "";
    }

    public void checkSum(final AsciiSequenceView view)
    {
        view.wrap(buffer, checkSumOffset, checkSumLength);
    }

    /**
     * Returns the bytes consumed from offset. Given "10=123" SOH at p, tag 10 stores offset p+3
     * and length 3, moves to p+7, and returns 7.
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

        final int end = offset + length;

        int position = offset;

        loop:
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            // Without a closing byte 1 the value is incomplete, so reason 5 is set and the bytes
            // counted so far are returned.
            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                // value is incorrect
                rejectReason = 5;
                break loop;
            }
            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Later checks overwrite earlier ones, so a repeated empty tag ends with reason
                // 13.
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    // invalid tag number
                    rejectReason = 0;
                }
                else if (valueLength == 0)
                {
                    invalidTagId = tag;
                    // tag specified without a value
                    rejectReason = 4;
                }

                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    // tag appears more than once
                    rejectReason = 13;
                }

                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch (tag)
            {
                case 10:
                {
                    checkSumOffset = valueOffset;
                    checkSumLength = valueLength;
                    break;
                }

                default:
                {
                    // With rejection off, an unknown tag is dropped from the visited set and
                    // skipped, and decoding goes on.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    // With rejection on, the first tag other than 10 stops decoding and returns
                    // only the bytes before that field, after the tag has been added to
                    // unknownFields.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || REQUIRED_FIELDS.contains(tag))
                    {
                        return position - offset;
                    }
                }
            }

            // Steps past the byte 1 that ends the field.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // At the end of the range the whole consumed length is returned.
        return position - offset;
    }

    /**
     * The CheckSum offset and length are cleared. With the buffer null, checkSumAsString()
     * returns "" and checkSum() returns the last array.
     */
    public void reset()
    {
        buffer = null;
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
     * The trailer's fields are indented at the given level and its closing brace one level less.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");

        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": ").append("\"Trailer\",\n");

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
        return toEncoder((TrailerEncoder)encoder);
    }

    /**
     * The encoder is reset and then given the first checkSumLength() chars of the CheckSum.
     */
    public TrailerEncoder toEncoder(final TrailerEncoder encoder)
    {
        encoder.reset();

        encoder.checkSum(checkSum(), 0, checkSumLength());

        return encoder;
    }

}
