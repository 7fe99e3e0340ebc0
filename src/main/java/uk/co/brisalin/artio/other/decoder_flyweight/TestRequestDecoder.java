/*
 * Decodes a TestRequest message of type "1" by reading an ASCII buffer in place. decode() runs the
 * header decoder first, then scans tag=value fields ended by byte 1, and it records only the
 * offset and length of tag 112. At the checksum tag, or at any other tag when unknown-field
 * rejection is on, it hands the rest to the trailer decoder. The value is read back from the
 * attached buffer when asked for, so the buffer must stay unchanged until then. Problems found
 * while decoding are kept as state that validate() reports afterwards, and reset() clears that
 * state along with the header and trailer.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.decoder.AbstractTestRequestDecoder;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.builder.TestRequestEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class TestRequestDecoder
    extends CommonDecoderImpl
    implements MessageDecoder, AbstractTestRequestDecoder
{
    /**
     * Filled with 112 only when codec validation is enabled; with validation off it stays empty,
     * so no tag is ever reported missing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(2);

    /**
     * Tags met in the current decode, so a repeat can be flagged with reason 13; it is cleared at
     * the start of each validated decode.
     */
    private final IntHashSet alreadyVisitedFields;

    /**
     * Gathered only while unknown-field rejection is on; validate() reports whichever tag its
     * iterator yields first.
     */
    private final IntHashSet unknownFields;
    /**
     * Starts each validated decode as a copy of REQUIRED_FIELDS and loses each tag as it is
     * parsed, so whatever is left afterwards is missing.
     */
    private final IntHashSet missingRequiredFields;

    public TestRequestDecoder()
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(112);
        }
        alreadyVisitedFields = new IntHashSet(2);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(2);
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
        messageFields.add(112);
        messageFields.add(10);

        // The trailer is built first because the header decoder takes it in its constructor.
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);

        testReqID = new char[1];

        testReqIDWrapper = new CharArrayWrapper();
    }

    public boolean validate()
    {
        // A reason recorded during decode, such as 5, 4 or 13, wins over every later check; -1
        // means none was recorded.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        // Unknown tags are checked before the header, the trailer and missing tags, so with
        // rejection on they take priority over those.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // 2: tag not defined for this message type, 0: invalid tag number
            rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ? 2 : 0;

            return false;
        }

        // The header's and then the trailer's own tag and reason are copied up, so the caller sees
        // one result.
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

        // Only the first missing tag the iterator yields is reported.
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
     * 49 is the ASCII code of the character '1', so this is the same type as the string, char and
     * byte forms below.
     */
    public static final long MESSAGE_TYPE = 49;
    public static final String MESSAGE_TYPE_AS_STRING = "1";
    public static final char[] MESSAGE_TYPE_CHARS = "1".toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = "1".getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;
    private final HeaderDecoder header;


    /**
     * Starts as a one-element array and is replaced by whatever buffer.getChars returns, so chars
     * past testReqIDLength can be stale.
     */
    private char[] testReqID;
    private int testReqIDOffset;
    private int testReqIDLength;

    private final CharArrayWrapper testReqIDWrapper;

    public TrailerDecoder trailer()
    {
        return trailer;
    }

    public HeaderDecoder header()
    {
        return header;
    }


    /**
     * Copies only when a buffer is attached and the length is positive; otherwise the previous
     * array comes back unchanged, so read only the first testReqIDLength() chars, as appendTo and
     * toEncoder do.
     */
    public char[] testReqID()
    {
        if (buffer != null && testReqIDLength > 0)
        {
            testReqID = buffer.getChars(testReqID, testReqIDOffset, testReqIDLength);
        }
        return testReqID;
    }

    public int testReqIDLength()
    {
        return testReqIDLength;
    }

    public String testReqIDAsString()
    {
        // Yields "" once reset() has cleared the buffer.
        return buffer != null ? buffer.getStringWithoutLengthAscii(testReqIDOffset, testReqIDLength) : "";
    }

    public void testReqID(final AsciiSequenceView view)
    {
        view.wrap(buffer, testReqIDOffset, testReqIDLength);
    }


    /**
     * Returns the bytes consumed from offset. For a body "112=ABC" SOH "10=123" SOH, tag 112
     * stores offset p+4 and length 3 and moves to p+8, where tag 10 goes to the trailer, which
     * consumes 7 more bytes.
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

        position += header.decode(buffer, position, length);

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
            // A value without a closing byte 1 sets reason 5 and leaves the loop, so the trailer
            // still decodes the rest.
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
                // These checks overwrite one another, so a tag that is both empty and repeated
                // ends with reason 13.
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
                // Only the position is stored; nothing is copied until an accessor asks for it.
                case 112:
                {
                    testReqIDOffset = valueOffset;
                    testReqIDLength = valueLength;
                    break;
                }

                default:
                {
                    // With rejection off, unknown tags leave the visited set again, so they may
                    // repeat without reason 13.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    // The trailer starts at the current field, not after it, so it parses this tag
                    // again. With rejection on, any tag other than 112 ends the body here.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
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

        // Reached at the end of the range or after a bad value; the trailer gets whatever range is
        // left, which may be empty.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Dropping the buffer makes the accessors fall back to "" or the old array. Reason and tag go
     * back to -1 only when validation is enabled.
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
        resetTestReqID();
    }

    public void resetTestReqID()
    {
        testReqIDOffset = 0;
        testReqIDLength = 0;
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
     * The header is nested one level deeper, and the closing brace is indented one level less.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");

        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": ").append("\"TestRequest\",\n");

        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");

        CodecUtil.indent(builder, level);
        builder.append("\"TestReqID\": \"");
        builder.append(testReqID(), 0, testReqIDLength());
        builder.append("\",\n");


        CodecUtil.indent(builder, level - 1);
        builder.append("}");

        return builder;
    }

    public TestRequestEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((TestRequestEncoder)encoder);
    }

    /**
     * The encoder is reset before TestReqID is copied, so nothing from an earlier message remains.
     */
    public TestRequestEncoder toEncoder(final TestRequestEncoder encoder)
    {
        encoder.reset();

        encoder.testReqID(testReqID(), 0, testReqIDLength());

        return encoder;
    }

}
