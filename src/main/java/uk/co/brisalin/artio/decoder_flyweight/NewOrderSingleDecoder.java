/*
 * Decodes a tag=value message of type D in place from an AsciiBuffer. decode() lets the header
 * decoder consume its part, then scans SOH-terminated fields. For most fields it records only an
 * offset and length; Side and OrdType are read as single chars. When the trailer is reached, it
 * hands the rest over to the trailer decoder. The accessors copy or parse values from the retained
 * buffer on each call, so the buffer must not change while values are read. decode() does not
 * clear earlier field values or the reject reason, so reset() is what separates one message from
 * the next.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.OrdType;
import uk.co.brisalin.artio.Side;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.InstrumentEncoder;
import uk.co.brisalin.artio.builder.NewOrderSingleEncoder;
import uk.co.brisalin.artio.builder.OrderQtyDataEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownEnumValue;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.fields.DecimalFloat;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("all")
public class NewOrderSingleDecoder extends CommonDecoderImpl implements InstrumentDecoder, OrderQtyDataDecoder, MessageDecoder
{
    /**
     * Per-instance set of body tags that validate() reports as missing. It is filled only when
     * codec validation is enabled; otherwise it stays empty and the missing-field check cannot
     * fail.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(12);
    /**
     * Tags seen during the current decode, used to detect repeats.
     */
    private final IntHashSet alreadyVisitedFields;
    /**
     * Tags not handled by this decoder, collected only when unknown-field rejection is enabled.
     */
    private final IntHashSet unknownFields;
    /**
     * Refilled from REQUIRED_FIELDS at the start of each decode, and drained as tags are seen;
     * whatever is left was never present.
     */
    private final IntHashSet missingRequiredFields;
    public static final long MESSAGE_TYPE = 68;
    public static final String MESSAGE_TYPE_AS_STRING = "D";

    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(11);
            REQUIRED_FIELDS.add(55);
            REQUIRED_FIELDS.add(54);
            REQUIRED_FIELDS.add(60);
            REQUIRED_FIELDS.add(40);
            REQUIRED_FIELDS.add(44);
        }
        alreadyVisitedFields = new IntHashSet(14);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(12);
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, leaving invalidTagId and
     * rejectReason set: a reason already recorded, then unknown tags, header, trailer, missing
     * required tags, and finally the Side and OrdType values.
     */
    public boolean validate()
    {
        // A reason set during decode(), such as a duplicate tag, wins over every later check; -1
        // means none was recorded, which is the value reset() restores.
        if (rejectReason != -1)
        {
            return false;
        }
        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();
        // Only one unknown tag is reported, and which one depends on the set's iteration order.
        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
            // 2: tag not defined for this message type, 0: invalid tag number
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
            // required tag missing
            rejectReason = 1;
            return false;
        }
        // Checked after the missing-field test, so when validation is on, an absent Side fails as
        // missing rather than falling back to its default char 1.
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !Side.isValid(side()))
        {
            invalidTagId = 54;
            // value is incorrect for this tag
            rejectReason = 5;
            return false;
        }
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !OrdType.isValid(ordType()))
        {
            invalidTagId = 40;
            rejectReason = 5;
            return false;
        }
        return true;
    }

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);
    /**
     * Tags that belong to this message: the seven body tags switched on in decode() plus further
     * tags.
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
        messageFields.add(11);
        messageFields.add(55);
        messageFields.add(54);
        messageFields.add(60);
        messageFields.add(38);
        messageFields.add(40);
        messageFields.add(44);
        messageFields.add(10);
    }

    /**
     * Created first because the header decoder is constructed with a reference to it.
     */
    private final TrailerDecoder trailer = new TrailerDecoder(); // Mandatory
    private final HeaderDecoder header = new HeaderDecoder(trailer); // Mandatory

    /**
     * Reused between calls; clOrdID() stores whatever array getChars returns.
     */
    private char[] clOrdID = new char[1]; // Mandatory

    private int clOrdIDOffset;
    private int clOrdIDLength;
    private final CharArrayWrapper clOrdIDWrapper = new CharArrayWrapper();
    private char[] symbol = new char[1]; // Mandatory

    private int symbolOffset;
    private int symbolLength;
    private final CharArrayWrapper symbolWrapper = new CharArrayWrapper();
    /**
     * Char 1 is the placeholder value until tag 54 is decoded; resetSide restores it.
     */
    private char side = 1; // Mandatory
    private final CharArrayWrapper sideWrapper = new CharArrayWrapper();
    private byte[] transactTime = new byte[24]; // Mandatory

    private int transactTimeOffset;
    private int transactTimeLength;
    /**
     * Holds NaN until parsed; hasOrderQty, not this value, tells whether the field was present.
     */
    private DecimalFloat orderQty = DecimalFloat.newNaNValue(); // Optional
    private boolean hasOrderQty; private int orderQtyOffset;
    private int orderQtyLength;
    private char ordType = 1; // Mandatory
    private final CharArrayWrapper ordTypeWrapper = new CharArrayWrapper();
    private DecimalFloat price = DecimalFloat.newNaNValue(); // Mandatory

    private int priceOffset;
    private int priceLength;

    public TrailerDecoder trailer()
    {
        return this.trailer;
    }

    public HeaderDecoder header()
    {
        return this.header;
    }

    /**
     * Copies the value from the buffer into the reused array on every call. Only the first
     * clOrdIDLength() chars are meaningful, because the array may be longer than the value.
     */
    public char[] clOrdID()
    {
        if (buffer != null && clOrdIDLength > 0)
        {
            this.clOrdID = buffer.getChars(this.clOrdID, clOrdIDOffset, clOrdIDLength);
        }
        return this.clOrdID;
    }

    public int clOrdIDLength()
    {
        return clOrdIDLength;
    }

    /**
     * Returns an empty string once reset() has dropped the buffer.
     */
    public String clOrdIDAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(clOrdIDOffset, clOrdIDLength) : "";
    }

    /**
     * Points the view at the bytes in the buffer rather than copying them, so the view is only
     * meaningful while the buffer stays unchanged.
     */
    public void clOrdID(final AsciiSequenceView view)
    {
        view.wrap(buffer, clOrdIDOffset, clOrdIDLength);
    }

    public char[] symbol()
    {
        if (buffer != null && symbolLength > 0)
        {
            this.symbol = buffer.getChars(this.symbol, symbolOffset, symbolLength);
        }
        return this.symbol;
    }

    public int symbolLength()
    {
        return symbolLength;
    }

    public String symbolAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(symbolOffset, symbolLength) : "";
    }

    public void symbol(final AsciiSequenceView view)
    {
        view.wrap(buffer, symbolOffset, symbolLength);
    }

    public char side()
    {
        return this.side;
    }

    public Side sideAsEnum()
    {
        return Side.decode(this.side);
    }

    public byte[] transactTime()
    {
        if (buffer != null && transactTimeLength > 0)
        {
            this.transactTime = buffer.getBytes(this.transactTime, transactTimeOffset, transactTimeLength);
        }
        return this.transactTime;
    }

    public int transactTimeLength()
    {
        return transactTimeLength;
    }

    public String transactTimeAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(transactTimeOffset, transactTimeLength) : "";
    }

    public void transactTime(final AsciiSequenceView view)
    {
        view.wrap(buffer, transactTimeOffset, transactTimeLength);
    }

    /**
     * Throws unless tag 38 was seen since the last reset, and re-parses the value from the buffer
     * on each call.
     */
    public DecimalFloat orderQty()
    {
        if (!hasOrderQty)
        {
            throw new IllegalArgumentException("No value for optional field: OrderQty");
        }
            if (buffer != null && orderQtyLength > 0)
            {
                this.orderQty = getFloatFlyweight(buffer, this.orderQty, orderQtyOffset, orderQtyLength, 38, Validation.CODEC_VALIDATION_ENABLED);
            }
        return this.orderQty;
    }

    public boolean hasOrderQty()
    {
        return hasOrderQty;
    }

    public int orderQtyLength()
    {
        if (!hasOrderQty)
        {
            throw new IllegalArgumentException("No value for optional field: OrderQty");
        }
        return orderQtyLength;
    }

    public char ordType()
    {
        return this.ordType;
    }

    public OrdType ordTypeAsEnum()
    {
        return OrdType.decode(this.ordType);
    }

    /**
     * Unlike orderQty(), this has no presence check: without a decoded price it returns the value
     * currently held.
     */
    public DecimalFloat price()
    {
        if (buffer != null && priceLength > 0)
        {
            this.price = getFloatFlyweight(buffer, this.price, priceOffset, priceLength, 44, Validation.CODEC_VALIDATION_ENABLED);
        }
        return this.price;
    }

    public int priceLength()
    {
        return priceLength;
    }

    /**
     * Returns the number of bytes consumed, counted from offset. For example, for the body
     * "11=ABC<SOH>" at offset 0, the '=' is at 2, the value is at offset 3 with length 3, and
     * position moves to 7.
     */
    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Rebuilt for every message so that tags seen in an earlier decode do not hide missing
            // ones.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }
        this.buffer = buffer;
        final int end = offset + length;
        int position = offset;
        // The header returns the byte count it consumed, so body scanning starts right after it.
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
            // fields are terminated by SOH
            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            // A value with no terminating SOH marks the value as incorrect and ends the loop; the
            // trailer then decodes from the current position.
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }
            final int valueLength = endOfField - valueOffset;
            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These reasons are recorded but the field is still stored below. A later
                // duplicate-tag check can overwrite the reason with 13.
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
                // IntHashSet.add returns false when the tag is already present.
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    // tag appears more than once
                    rejectReason = 13;
                }
                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }
            // Known tags only record where their value lies, except Side and OrdType, which keep
            // just the first char of the value.
            switch (tag)
            {
                case 11:
                {
                    clOrdIDOffset = valueOffset;
                    clOrdIDLength = valueLength;
                }
                break;
                case 38:
                {
                    hasOrderQty = true;
                    orderQtyOffset = valueOffset;
                    orderQtyLength = valueLength;
                }
                break;
                case 40:
                {
                    this.ordType = buffer.getChar(valueOffset);
                }
                break;
                case 44:
                {
                    priceOffset = valueOffset;
                    priceLength = valueLength;
                }
                break;
                case 54:
                {
                    this.side = buffer.getChar(valueOffset);
                }
                break;
                case 55:
                {
                    symbolOffset = valueOffset;
                    symbolLength = valueLength;
                }
                break;
                case 60:
                {
                    transactTimeOffset = valueOffset;
                    transactTimeLength = valueLength;
                }
                break;
                default:
                // When rejection is off, a tag outside the trailer's required set is skipped and
                // dropped from the visited set, so repeats of it are not flagged. Otherwise
                // control falls through to the trailer.
                if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                {
                    if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                }
                else
                {
                    alreadyVisitedFields.remove(tag);
                }
                if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                {
                    if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        break;
                    }
                }
                // The trailer decodes from the start of this tag, and its consumed bytes finish
                // the count.
                position += trailer.decode(buffer, position, end - position);
                return position - offset;
            }
            // Moves past the SOH so that the next scan starts at the following tag.
            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }
        // Reached when the loop runs out of input or stops on a missing SOH.
        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    /**
     * Clears field state and drops the buffer reference. Validation state is cleared only when
     * validation is enabled.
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

    /**
     * Clears only the body fields. The header, trailer, buffer and validation state are left as
     * they are.
     */
    public void resetMessage()
    {
        resetClOrdID();
        resetSide();
        resetTransactTime();
        resetOrdType();
        resetPrice();
        resetSymbol();
        resetOrderQty();
    }

    public void resetClOrdID()
    {
        clOrdIDOffset = 0;
        clOrdIDLength = 0;
    }

    public void resetSide()
    {
        side = 1;
    }

    public void resetTransactTime()
    {
        transactTimeOffset = 0;
        transactTimeLength = 0;
    }

    public void resetOrdType()
    {
        ordType = 1;
    }

    public void resetPrice()
    {
        priceLength = 0;
        price.reset();
    }

    public void resetSymbol()
    {
        symbolOffset = 0;
        symbolLength = 0;
    }

    /**
     * Only the flag is cleared; it is enough because both OrderQty accessors throw while it is
     * false.
     */
    public void resetOrderQty()
    {
        hasOrderQty = false;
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
     * Builds a JSON-like text. The header is nested one level deeper, OrderQty appears only when
     * present, and the closing brace is indented one level less.
     */
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": ").append("\"NewOrderSingle\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        CodecUtil.indent(builder, level);
        builder.append("\"ClOrdID\": \"").append(clOrdID(), 0, clOrdIDLength()).append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Symbol\": \"").append(symbol(), 0, symbolLength()).append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Side\": \"").append(side()).append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"TransactTime\": \"");
        CodecUtil.appendData(builder, transactTime(), transactTimeLength());
        builder.append("\",\n");
        if (hasOrderQty())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"OrderQty\": \"");
            orderQty().appendTo(builder);
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, level);
        builder.append("\"OrdType\": \"").append(ordType()).append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Price\": \"");
        price().appendTo(builder);
        builder.append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public NewOrderSingleEncoder toEncoder(Encoder encoder)
    {
        return toEncoder((NewOrderSingleEncoder)encoder);
    }

    /**
     * Resets the encoder and then copies each decoded value into it. Symbol goes through the
     * encoder's instrument component; OrderQty is copied only when present, while price is always
     * copied.
     */
    public NewOrderSingleEncoder toEncoder(NewOrderSingleEncoder encoder)
    {

        encoder.reset();

        encoder.clOrdID(this.clOrdID(), 0, this.clOrdIDLength());
        final InstrumentEncoder instrument = encoder.instrument();
        instrument.symbol(this.symbol(), 0, this.symbolLength());
        encoder.side(this.side());
        encoder.transactTimeAsCopy(this.transactTime(), 0, this.transactTimeLength());
        final OrderQtyDataEncoder orderQtyData = encoder.orderQtyData();
        if (this.hasOrderQty())
        {
            orderQtyData.orderQty(this.orderQty());
        }

        encoder.ordType(this.ordType());
        encoder.price(this.price());

        return encoder;
    }

}
