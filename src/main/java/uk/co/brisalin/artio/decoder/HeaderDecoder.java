/*
 * Reads header fields from the front of a message into per-field offsets and lengths without
 * copying any bytes, and stops at the first tag not in its list so the message decoder can
 * continue from the returned count. With validation on, decode also records empty, repeated and
 * missing required tags, which validate turns into invalidTagId and rejectReason. Call reset
 * between messages: decode only overwrites the fields it meets, so a field from an earlier message
 * otherwise stays marked present for appendTo.
 */
package uk.co.brisalin.artio.decoder;

import java.util.Arrays;

import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Decodes the standard header. decode stops before the first tag that is not a header tag, where
 * the message decoder starts its body.
 */
public class HeaderDecoder extends CommonDecoderImpl
{
    /**
     * TAGS and NAMES are parallel arrays: the name at each index prints the tag at the same index.
     */
    private static final int[] TAGS = {8, 9, 35, 49, 56, 34, 50, 142, 57, 143, 43, 97, 52, 122, 369};
    private static final String[] NAMES = {
        "BeginString", "BodyLength", "MsgType", "SenderCompID", "TargetCompID", "MsgSeqNum", "SenderSubID",
        "SenderLocationID", "TargetSubID", "TargetLocationID", "PossDupFlag", "PossResend", "SendingTime",
        "OrigSendingTime", "LastMsgSeqNumProcessed"};

    /**
     * Holds BeginString, BodyLength, MsgType, SenderCompID, TargetCompID, MsgSeqNum and SendingTime
     * only when codec validation is on.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(16);
    /**
     * These are the tags seen in the current decode; a failed add marks a repeat.
     */
    private final IntHashSet alreadyVisitedFields = new IntHashSet(16);
    /**
     * This starts each decode as a copy of REQUIRED_FIELDS and loses each required tag as it is
     * read, so whatever is left is missing.
     */
    private final IntHashSet missingRequiredFields = new IntHashSet(16);
    /**
     * This is either TAGS itself or a copy one longer; the index fieldIndex returns applies to
     * this array, names and both value arrays.
     */
    private final int[] tags;
    private final String[] names;
    /**
     * Where each field's value starts, 0 while it is absent: a value always follows its tag.
     */
    private final int[] valueOffsets;
    private final int[] valueLengths;

    /**
     * The trailer is not needed to decode the header.
     */
    public HeaderDecoder(final CommonDecoderImpl trailer)
    {
        this(TAGS, NAMES);
    }

    /**
     * For a dictionary whose header has one more tag, which has no name and prints under its number.
     */
    protected HeaderDecoder(final int unnamedTag)
    {
        // Copying keeps TAGS and NAMES unchanged for other instances; the extra last slot is
        // filled by the next two lines, so a tag of 9999 prints as "9999".
        this(Arrays.copyOf(TAGS, TAGS.length + 1), Arrays.copyOf(NAMES, NAMES.length + 1));
        tags[TAGS.length] = unnamedTag;
        names[NAMES.length] = String.valueOf(unnamedTag);
    }

    private HeaderDecoder(final int[] tags, final String[] names)
    {
        // With validation off, missingRequiredFields is never filled, so validate never reports a
        // missing tag.
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(8);
            REQUIRED_FIELDS.add(9);
            REQUIRED_FIELDS.add(35);
            REQUIRED_FIELDS.add(49);
            REQUIRED_FIELDS.add(56);
            REQUIRED_FIELDS.add(34);
            REQUIRED_FIELDS.add(52);
        }
        this.tags = tags;
        this.names = names;
        valueOffsets = new int[tags.length];
        valueLengths = new int[tags.length];
    }

    public boolean validate()
    {
        // A reason already recorded by decode wins and keeps its tag; missing fields are checked
        // only when no reason has been recorded.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        // Only one missing tag is reported: the first one the set's iterator yields, which need
        // not come first in header order.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1;
            return false;
        }
        return true;
    }

    /**
     * Returns the bytes consumed from offset: the header fields, up to the first other tag.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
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
                break;
            }
            // A tag outside the list ends the header with position still at that tag. Example,
            // with | as byte 1: 8=FIX.4.4|9=12|35=0|112=x| reads fields of 10, 5 and 5 bytes,
            // stops at 112 and returns 20.
            final int tag = buffer.getInt(position, equalsPosition);
            final int field = fieldIndex(tag);
            if (field == -1)
            {
                break;
            }
            final int valueOffset = equalsPosition + 1;
            // With no byte 1 the value is unterminated: reason 5 is set whether validation is on
            // or off, invalidTagId is left unchanged, and the fields read so far still count.
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
            if (endOfField == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // An empty value is still stored with length 0 and decoding continues; a later
                // problem overwrites this tag and reason.
                if (valueLength == 0)
                {
                    invalidTagId = tag;
                    rejectReason = 4;
                }
                // On a repeat, the later occurrence's offset and length replace the earlier ones
                // below.
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13;
                }
                missingRequiredFields.remove(tag);
            }
            valueOffsets[field] = valueOffset;
            valueLengths[field] = valueLength;
            position = endOfField + 1;
        }
        return position - offset;
    }

    private int fieldIndex(final int tag)
    {
        // A linear search over 15 or 16 tags, returning -1 for any tag that is not in the header.
        for (int field = 0; field < tags.length; field++)
        {
            if (tags[field] == tag)
            {
                return field;
            }
        }
        return -1;
    }

    public void reset()
    {
        // Zero offsets make appendTo skip every field; lengths are only read beside a non-zero
        // offset, so they stay as they are.
        Arrays.fill(valueOffsets, 0);
        buffer = null;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            invalidTagId = -1;
            rejectReason = -1;
            missingRequiredFields.clear();
            alreadyVisitedFields.clear();
        }
    }

    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        // Fields are indented at level and the closing brace at level - 1, so level 1 gives fields
        // two spaces and the brace none.
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"Header\",\n");
        for (int field = 0; field < tags.length; field++)
        {
            if (valueOffsets[field] != 0)
            {
                CodecUtil.indent(builder, level);
                builder.append('"').append(names[field]).append("\": \"");
                builder.append(buffer.getStringWithoutLengthAscii(valueOffsets[field], valueLengths[field]));
                builder.append("\",\n");
            }
        }
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }
}
