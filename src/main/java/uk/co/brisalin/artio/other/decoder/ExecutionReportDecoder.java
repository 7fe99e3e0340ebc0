/*
 * Decodes one execution report from an AsciiBuffer of tag=value fields, each ended by an SOH byte,
 * into reusable per-field state that can then be checked, printed or copied into an encoder.
 * decode hands the start of the buffer to the header decoder. It then loops over the body fields,
 * storing the six tags it handles and recording validation facts, and hands the rest to the
 * trailer decoder, returning the bytes consumed. validate later reads the facts decode recorded,
 * together with the header and trailer results, and reports the first failure through invalidTagId
 * and rejectReason. reset must run between messages, because decode refreshes only the
 * missing-required and visited-tag sets, not rejectReason, invalidTagId or unknownFields.
 */
package uk.co.brisalin.artio.other.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.RejectUnknownEnumValue;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.ExecType;
import uk.co.brisalin.artio.other.OrdStatus;
import uk.co.brisalin.artio.other.Side;
import uk.co.brisalin.artio.other.builder.ExecutionReportEncoder;
import uk.co.brisalin.artio.other.builder.InstrumentEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class ExecutionReportDecoder
    extends CommonDecoderImpl
    implements InstrumentDecoder,MessageDecoder
{
    /**
     * Tags this message must carry. The set is filled only when validation is enabled, so with
     * validation off nothing is ever reported as missing.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(12);

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(37);
            REQUIRED_FIELDS.add(17);
            REQUIRED_FIELDS.add(150);
            REQUIRED_FIELDS.add(39);
            REQUIRED_FIELDS.add(55);
            REQUIRED_FIELDS.add(54);
        }
    }

    /**
     * Per-message scratch sets: tags seen so far (for duplicate detection), tags the body switch
     * did not handle (recorded only when unknown-field rejection is on), and required tags not yet
     * seen.
     */
    private final IntHashSet alreadyVisitedFields = new IntHashSet(12);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(12);

    /**
     * Reports only the first failing check, in this order: an error decode already recorded, an
     * unknown tag, the header, the trailer, a missing required tag, then the three enum fields.
     * For example, a message that lacks tag 55 and holds an unknown value in tag 150 fails with
     * invalidTagId 55 and rejectReason 1, because the missing-field check runs before the enum
     * checks.
     */
    public boolean validate()
    {
        // reset sets rejectReason to -1, meaning no error, and decode only overwrites it with a
        // problem code, so any other value already decides the answer.
        if (rejectReason != -1)
            return false;

        final IntHashSet.IntIterator missingFieldsIterator = this.missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = this.unknownFields.iterator();

        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {

            // Only the first unknown tag in the set's iteration order is reported. Its code is 2
            // if Constants.ALL_FIELDS contains the tag, otherwise 0.
            this.invalidTagId = unknownFieldsIterator.nextValue();
            this.rejectReason = Constants.ALL_FIELDS.contains(invalidTagId) ? 2 : 0;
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

        // Holds whatever required tags decode did not remove, e.g. {54} when tag 54 was absent;
        // one of them is reported with code 1.
        if (missingFieldsIterator.hasNext())
        {
            this.invalidTagId = missingFieldsIterator.nextValue();
            this.rejectReason = 1;
            return false;
        }

        // Each enum tag is checked with its enum's isValid and reported with code 5. With
        // validation on, an absent required enum tag was already reported above as missing rather
        // than invalid.
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !ExecType.isValid(this.execType()))
        {
            invalidTagId = 150;
            rejectReason = 5;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !OrdStatus.isValid(this.ordStatus
        ()))
        {
            invalidTagId = 39;
            rejectReason = 5;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !Side.isValid(this.side()))
        {
            invalidTagId = 54;
            rejectReason = 5;
            return false;
        }

        return true;
    }

    /**
     * 56 is the ASCII code of the single character "8" held by the string, char and byte forms
     * below.
     */
    public static final long MESSAGE_TYPE = 56;

    public static final String MESSAGE_TYPE_AS_STRING = "8";

    public static final char[] MESSAGE_TYPE_CHARS = "8".toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = "8".getBytes(StandardCharsets.US_ASCII);


    /**
     * Lists every tag this message type may carry, header and trailer tags included; decode itself
     * does not read this set.
     */
    public final IntHashSet messageFields = new IntHashSet(46);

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
        messageFields.add(999);
        messageFields.add(37);
        messageFields.add(17);
        messageFields.add(150);
        messageFields.add(39);
        messageFields.add(55);
        messageFields.add(54);
        messageFields.add(10);
    }


    /**
     * The trailer decoder is declared first because the header decoder's constructor takes it;
     * both are owned and reset by this decoder.
     */
    private final TrailerDecoder trailer = new TrailerDecoder();
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    public TrailerDecoder trailer()
    {
        return this.trailer;
    }

    public HeaderDecoder header()
    {
        return this.header;
    }

    /**
     * A string field keeps a char copy plus the offset and length of its raw bytes in buffer. The
     * array can be longer than the value, so read it only up to orderIDLength.
     */
    private char[] orderID = new char[1];
    private int orderIDOffset;
    private int orderIDLength;
    private final CharArrayWrapper orderIDWrapper = new CharArrayWrapper();

    public char [] orderID()
    {
        return orderID;
    }

    /*
    return the number of characters in orderID().
    */
    public int orderIDLength()
    {
        return orderIDLength;
    }

    /* Convenience method for accessing {@link #orderID()} as a String. */
    public String orderIDAsString()
    {
        // Builds a new String on each call from the first orderIDLength chars, which gives an
        // empty string after reset.
        return new String(orderID, 0, orderIDLength);
    }

    /* Populate the AsciiSequenceView with the value of orderID. */
    public void orderID(final AsciiSequenceView view)
    {
        // Reads straight from the buffer decode last saw rather than from the char copy, so the
        // view shows these bytes only while that buffer still holds this message.
        view.wrap(buffer, orderIDOffset, orderIDLength);
    }

    private char[] execID = new char[1];
    private int execIDOffset;
    private int execIDLength;
    private final CharArrayWrapper execIDWrapper = new CharArrayWrapper();

    public char [] execID()
    {
        return execID;
    }

    /*
    return the number of characters in execID().
    */
    public int execIDLength()
    {
        return execIDLength;
    }

    /* Convenience method for accessing {@link #execID()} as a String. */
    public String execIDAsString()
    {
        return new String(execID, 0, execIDLength);
    }

    /* Populate the AsciiSequenceView with the value of execID. */
    public void execID(final AsciiSequenceView view)
    {
        view.wrap(buffer, execIDOffset, execIDLength);
    }

    /**
     * Single-character enum fields start at char 1, the same value their reset methods restore.
     */
    private char execType = 1;

    private final CharArrayWrapper execTypeWrapper = new CharArrayWrapper();

    public char execType()
    {
        return execType;
    }

    /*  Convenience getter for the enum representation of the field execType.
    */
    public ExecType execTypeAsEnum()
    {
        return ExecType.decode(execType);
    }

    private char ordStatus = 1;

    private final CharArrayWrapper ordStatusWrapper = new CharArrayWrapper();

    public char ordStatus()
    {
        return ordStatus;
    }

    /*  Convenience getter for the enum representation of the field ordStatus.
    */
    public OrdStatus ordStatusAsEnum()
    {
        return OrdStatus.decode(ordStatus);
    }

    private char[] symbol = new char[1];
    private int symbolOffset;
    private int symbolLength;
    private final CharArrayWrapper symbolWrapper = new CharArrayWrapper();

    public char [] symbol()
    {
        return symbol;
    }

    /*
    return the number of characters in symbol().
    */
    public int symbolLength()
    {
        return symbolLength;
    }

    /* Convenience method for accessing {@link #symbol()} as a String. */
    public String symbolAsString()
    {
        return new String(symbol, 0, symbolLength);
    }

    /* Populate the AsciiSequenceView with the value of symbol. */
    public void symbol(final AsciiSequenceView view)
    {
        view.wrap(buffer, symbolOffset, symbolLength);
    }

    private char side = 1;

    private final CharArrayWrapper sideWrapper = new CharArrayWrapper();

    public char side()
    {
        return side;
    }

    /*  Convenience getter for the enum representation of the field side.
    */
    public Side sideAsEnum()
    {
        return Side.decode(side);
    }

    /**
     * Returns the number of bytes consumed from offset through header, body and trailer. For
     * example, "37=ABC" followed by SOH starting at position p gives equalsPosition p+2, tag 37,
     * valueOffset p+3, endOfField p+6 and valueLength 3, and the next field starts at p+7.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;

        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Every required tag starts out missing and is removed as it is seen. The visited set
            // is cleared so duplicates are judged within this message only.
            this.missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // The header decoder consumes the leading fields and returns how many bytes it used, so
        // body parsing starts right after them.
        position += header.decode(buffer, position, length);
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);

            final int valueOffset = equalsPosition + 1;
            // fields end at the SOH delimiter
            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            final int valueLength;
            // A value with no closing SOH before end stops the body loop with code 5, and the
            // trailer decoder then gets the remaining bytes from this field's start.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // Problems are only recorded here, and parsing continues. A later problem
                // overwrites invalidTagId and rejectReason, so validate sees the last one. Codes:
                // 0 for a tag of zero or below, 4 for an empty value, 13 for a tag seen twice.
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

                // Removing a tag that is not required leaves the set unchanged, so every seen tag
                // is passed through here.
                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch(tag)
            {
                // The decoder keeps the array getChars returns, and records the offset and length
                // for the AsciiSequenceView accessor.
                case 17:
                    execID = buffer.getChars(execID, valueOffset, valueLength);
                    execIDOffset = valueOffset;
                    execIDLength = valueLength;
                    break;

                case 37:
                    orderID = buffer.getChars(orderID, valueOffset, valueLength);
                    orderIDOffset = valueOffset;
                    orderIDLength = valueLength;
                    break;

                case 39:
                    // A single-char field keeps only the first byte of its value; any further
                    // characters are not stored.
                    ordStatus = buffer.getChar(valueOffset);
                    break;

                case 54:
                    side = buffer.getChar(valueOffset);
                    break;

                case 55:
                    symbol = buffer.getChars(symbol, valueOffset, valueLength);
                    symbolOffset = valueOffset;
                    symbolLength = valueLength;
                    break;

                case 150:
                    execType = buffer.getChar(valueOffset);
                    break;


                // Handles tags not matched above. With unknown-field rejection off, the tag is
                // dropped from the visited set so repeats of it never count as duplicates, and the
                // body ends at the first tag in the trailer's required set. With rejection on, the
                // tag is recorded as unknown unless the trailer requires it, and the body ends at
                // this tag either way.
                default:
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains
                        (tag))
                    {
                        // The trailer decoder starts at this tag's own position, so it re-reads
                        // the tag that ended the body; the total is measured from offset.
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
                    break;

            }

            // Steps past the SOH byte to the start of the next tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        // Reached when the body runs to end or a field lacks its SOH; the trailer decoder gets
        // whatever bytes remain.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Drops the buffer reference, so the view accessors have no bytes to wrap until the next
     * decode. The validation state returns to no error only when validation is enabled.
     */
    public void reset()
    {
        this.header.reset();
        this.trailer.reset();



            resetMessage();
        this.buffer = null;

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
            resetOrderID();
            resetExecID();
            resetExecType();
            resetOrdStatus();
            resetSide();
            resetSymbol();
    }

        /**
         * Only the offset and length are cleared. The char array keeps its old contents, which a
         * length of 0 hides from the String and appendTo output.
         */
        public void resetOrderID()
        {
    orderIDOffset = 0;
    orderIDLength = 0;
    }

        public void resetExecID()
        {
    execIDOffset = 0;
    execIDLength = 0;
    }

        public void resetExecType()
        {
    this.execType = 1;

    }

        public void resetOrdStatus()
        {
    this.ordStatus = 1;

    }

        public void resetSide()
        {
    this.side = 1;

    }

        public void resetSymbol()
        {
    symbolOffset = 0;
    symbolLength = 0;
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
     * Writes a JSON-style text form. level sets the indent of the fields, the header is nested one
     * level deeper, and the closing brace sits one level out.
     */
    public StringBuilder appendTo(final StringBuilder builder, int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"ExecutionReport\",\n");

        builder.append("  \"header\": ");
    header.appendTo(builder, level + 1);
        builder.append("\n");

        CodecUtil.indent(builder, level);
        builder.append("\"OrderID\": \"");
builder.append(this.orderID(), 0, this.orderIDLength());
builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"ExecID\": \"");
builder.append(this.execID(), 0, this.execIDLength());
builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"ExecType\": \"");
builder.append(this.execType);
builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"OrdStatus\": \"");
builder.append(this.ordStatus);
builder.append("\",\n");


        CodecUtil.indent(builder, level);
        builder.append("\"Symbol\": \"");
builder.append(this.symbol(), 0, this.symbolLength());
builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"Side\": \"");
builder.append(this.side);
builder.append("\",\n");


        CodecUtil.indent(builder, level - 1);
        builder.append("}");

        return builder;
    }

    /**
     * Casts to ExecutionReportEncoder, so any other Encoder throws ClassCastException.
     */
    public ExecutionReportEncoder toEncoder(final Encoder encoder)
    {
        return this.toEncoder((ExecutionReportEncoder)encoder);
    }

    /**
     * Resets the encoder, then copies every field; symbol goes into the encoder's instrument
     * component rather than onto the message itself.
     */
    public ExecutionReportEncoder toEncoder(final ExecutionReportEncoder encoder)
    {
        encoder.reset();
        encoder.orderID(this.orderID(), 0, this.orderIDLength());
        encoder.execID(this.execID(), 0, this.execIDLength());
        encoder.execType(this.execType());
        encoder.ordStatus(this.ordStatus());
        InstrumentEncoder instrument = encoder.instrument();
        instrument.symbol(this.symbol(), 0, this.symbolLength());
        encoder.side(this.side());
        return encoder;
    }

}
