package uk.co.brisalin.artio.other.decoder_flyweight;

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
import uk.co.brisalin.artio.fields.DecimalFloat;
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.OrdType;
import uk.co.brisalin.artio.other.Side;
import uk.co.brisalin.artio.other.builder.InstrumentEncoder;
import uk.co.brisalin.artio.other.builder.NewOrderSingleEncoder;
import uk.co.brisalin.artio.other.builder.OrderQtyDataEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Flyweight decoder for a NewOrderSingle message: fields are held as offsets and lengths into the
 * decoded buffer and copied out only when an accessor is called, so values stay valid only while
 * that buffer is unchanged and until the next decode or reset.
 */
public class NewOrderSingleDecoder extends CommonDecoderImpl implements InstrumentDecoder, OrderQtyDataDecoder, MessageDecoder
{
    /**
     * 68 is the ASCII code of 'D', the same message type as the string, char and byte forms below.
     */
    public static final long MESSAGE_TYPE = 68;

    public static final String MESSAGE_TYPE_AS_STRING = "D";

    public static final char[] MESSAGE_TYPE_CHARS = "D".toCharArray();

    public static final byte[] MESSAGE_TYPE_BYTES = "D".getBytes(StandardCharsets.US_ASCII);

    /**
     * Every tag this message, its header and its trailer may carry, filled in the constructor.
     */
    public final IntHashSet messageFields = new IntHashSet(48);

    private final TrailerDecoder trailer;

    private final HeaderDecoder header;

    private char[] clOrdID;

    private int clOrdIDOffset;

    private int clOrdIDLength;

    private final CharArrayWrapper clOrdIDWrapper;

    private char[] symbol;

    private int symbolOffset;

    private int symbolLength;

    private final CharArrayWrapper symbolWrapper;

    private char side;

    private final CharArrayWrapper sideWrapper;

    private byte[] transactTime;

    private int transactTimeOffset;

    private int transactTimeLength;

    private DecimalFloat orderQty;

    private boolean hasOrderQty;

    private int orderQtyOffset;

    private int orderQtyLength;

    private char ordType;

    private final CharArrayWrapper ordTypeWrapper;

    private DecimalFloat price;

    private int priceOffset;

    private int priceLength;

    public TrailerDecoder trailer()
    {
        return trailer;
    }

    public HeaderDecoder header()
    {
        return header;
    }

    public char[] clOrdID()
    {
        // With no buffer or an empty value the previous array is returned unchanged, so a stale or
        // placeholder value can come back; pair it with clOrdIDLength().
        if (buffer != null && clOrdIDLength > 0)
        {
            // getChars may hand back a new, larger array, so the field is reassigned to keep
            // reusing the grown array on later calls.
            clOrdID = buffer.getChars(clOrdID, clOrdIDOffset, clOrdIDLength);
        }
        return clOrdID;
    }

    public int clOrdIDLength()
    {
        return clOrdIDLength;
    }

    /**
     * Returns the String representation of ClOrdID. Note: allocates an object
     *
     * @return The ClOrdID character array as a String
     */
    public String clOrdIDAsString()
    {
        // Returns an empty string once reset has dropped the buffer.
        return buffer != null ? buffer.getStringWithoutLengthAscii(clOrdIDOffset, clOrdIDLength) : "";
    }

    public void clOrdID(final AsciiSequenceView view)
    {
        // Wraps the live buffer without copying, so the view is only meaningful while the decoded
        // bytes are unchanged.
        view.wrap(buffer, clOrdIDOffset, clOrdIDLength);
    }

    public char[] symbol()
    {
        if (buffer != null && symbolLength > 0)
        {
            symbol = buffer.getChars(symbol, symbolOffset, symbolLength);
        }
        return symbol;
    }

    public int symbolLength()
    {
        return symbolLength;
    }

    /**
     * Returns the String representation of Symbol. Note: allocates an object
     *
     * @return The Symbol character array as a String
     */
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
        return side;
    }

    public Side sideAsEnum()
    {
        return Side.decode(side);
    }

    public byte[] transactTime()
    {
        if (buffer != null && transactTimeLength > 0)
        {
            transactTime = buffer.getBytes(transactTime, transactTimeOffset, transactTimeLength);
        }
        return transactTime;
    }

    public int transactTimeLength()
    {
        return transactTimeLength;
    }

    /**
     * Returns the String representation of TransactTime. Note: allocates an object
     *
     * @return The TransactTime bytes as a String
     */
    public String transactTimeAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(transactTimeOffset, transactTimeLength) : "";
    }

    public void transactTime(final AsciiSequenceView view)
    {
        view.wrap(buffer, transactTimeOffset, transactTimeLength);
    }

    public DecimalFloat orderQty()
    {
        // OrderQty is optional; callers must check hasOrderQty() first or get an exception.
        if (!hasOrderQty)
        {
            throw new IllegalArgumentException("No value for optional field: OrderQty");
        }
        if (buffer != null && orderQtyLength > 0)
        {
            // 38 is the OrderQty tag, passed so a parse failure can name the offending field.
            orderQty = getFloatFlyweight(
                    buffer, orderQty, orderQtyOffset, orderQtyLength, 38, Validation.CODEC_VALIDATION_ENABLED);
        }
        return orderQty;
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
        return ordType;
    }

    public OrdType ordTypeAsEnum()
    {
        return OrdType.decode(ordType);
    }

    public DecimalFloat price()
    {
        // When Price was absent its length is 0 and the NaN or reset value is returned rather than
        // an exception.
        if (buffer != null && priceLength > 0)
        {
            // 44 is the Price tag, passed for error reporting.
            price = getFloatFlyweight(
                    buffer, price, priceOffset, priceLength, 44, Validation.CODEC_VALIDATION_ENABLED);
        }
        return price;
    }

    public int priceLength()
    {
        return priceLength;
    }

    private final IntHashSet alreadyVisitedFields = new IntHashSet(14);

    private final IntHashSet unknownFields = new IntHashSet(10);

    private final IntHashSet missingRequiredFields = new IntHashSet(12);

    /**
     * Checks run in a fixed order and the first failure wins: a reason already set during decode,
     * unknown fields, header, trailer, missing required fields, then the Side and OrdType enum
     * values.
     */
    public boolean validate()
    {
        // A reason recorded while decoding, such as a duplicate or empty tag, takes priority over
        // everything below.
        if (rejectReason != -1)
        {
            return false;
        }

        final IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        final IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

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

        // Only the first missing tag in iteration order is reported, even when several are
        // missing.
        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            // required tag missing
            rejectReason = 1;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !Side.isValid(side()))
        {
            invalidTagId = 54;
            // value is incorrect
            rejectReason = 5;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !OrdType.isValid(ordType()))
        {
            invalidTagId = 40;
            // value is incorrect
            rejectReason = 5;
            return false;
        }

        return true;
    }

    /**
     * Instance initializer fills this only when validation is on; otherwise no field is treated as
     * required.
     */
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(12);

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
    }

    public NewOrderSingleDecoder()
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
        messageFields.add(11);
        messageFields.add(55);
        messageFields.add(54);
        messageFields.add(60);
        messageFields.add(38);
        messageFields.add(40);
        messageFields.add(44);
        messageFields.add(10);
        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);
        clOrdID = new char[1];
        clOrdIDWrapper = new CharArrayWrapper();
        symbol = new char[1];
        symbolWrapper = new CharArrayWrapper();
        // '\u0001' marks "not set", matching what resetSide and resetOrdType restore.
        side = '\u0001';
        sideWrapper = new CharArrayWrapper();
        // Starts at 24 bytes; getBytes may replace it when a longer timestamp is read.
        transactTime = new byte[24];
        orderQty = DecimalFloat.newNaNValue();
        ordType = '\u0001';
        ordTypeWrapper = new CharArrayWrapper();
        price = DecimalFloat.newNaNValue();
    }

    public int decode(final AsciiBuffer buffer, final int offset, final int length)
    {
        int seenFieldCount = 0;

        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            // Every required tag starts out missing and is struck off as it is seen.
            missingRequiredFields.copy(REQUIRED_FIELDS);
            alreadyVisitedFields.clear();
        }

        this.buffer = buffer;
        final int end = offset + length;

        int position = offset;
        // The header decoder consumes its own fields first; body parsing starts where it stopped.
        position += header.decode(buffer, position, length);

        while (position < end)
        {

            int equalsPosition;
            // No '=' left means there is no further complete tag, so the position reached is
            // returned as is.
            if ((equalsPosition = buffer.scan(position, end, '=')) == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;

            final int endOfField;
            // A value without a terminating SOH byte (1) ends the loop with reason 5 and the
            // trailer decode below still runs.
            if ((endOfField = buffer.scan(valueOffset, end, (byte)1)) == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                // These checks record a reason but keep parsing, so a later problem can overwrite
                // invalidTagId and rejectReason.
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

                // add returns false for a tag already seen, which flags a repeated tag.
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
                case 11:
                    clOrdIDOffset = valueOffset;
                    clOrdIDLength = valueLength;
                    break;

                case 55:
                    symbolOffset = valueOffset;
                    symbolLength = valueLength;
                    break;

                // Only the first character of the value is kept; any further characters are
                // ignored.
                case 54:
                    side = buffer.getChar(valueOffset);
                    break;

                case 60:
                    transactTimeOffset = valueOffset;
                    transactTimeLength = valueLength;
                    break;

                case 38:
                    hasOrderQty = true;
                    orderQtyOffset = valueOffset;
                    orderQtyLength = valueLength;
                    break;

                case 40:
                    ordType = buffer.getChar(valueOffset);
                    break;

                case 44:
                    priceOffset = valueOffset;
                    priceLength = valueLength;
                    break;

                default:
                    // With unknown-field rejection off the tag is removed from the visited set, so
                    // repeating an unrecognised tag is not flagged as a duplicate.
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    // An unrecognised tag ends the body: the rest is handed to the trailer decoder
                    // and decode returns straight away, so body fields after it are never read.
                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }
            }


            // Moves past the SOH byte; the check keeps the position from moving backwards.
            if (position < (endOfField + 1))
            {
                position = endOfField + 1;
            }
        }
        position += trailer.decode(buffer, position, end - position);

        return position - offset;
    }

    public void reset()
    {
        header.reset();
        trailer.reset();
        resetMessage();
        // Dropping the buffer makes the array accessors return their last copied contents and the
        // string accessors return empty strings.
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
        side = '\u0001';
    }

    public void resetTransactTime()
    {
        transactTimeOffset = 0;
        transactTimeLength = 0;
    }

    public void resetOrdType()
    {
        ordType = '\u0001';
    }

    public void resetPrice()
    {
        // Clearing the length stops price() from re-reading the old bytes, so it returns the reset
        // value.
        priceLength = 0;
        price.reset();
    }

    public void resetSymbol()
    {
        symbolOffset = 0;
        symbolLength = 0;
    }

    public void resetOrderQty()
    {
        // Offset and length are kept, but the flag stops orderQty() from reading them.
        hasOrderQty = false;
    }

    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    public StringBuilder appendTo(final StringBuilder builder)
    {
        return this.appendTo(builder, 1);
    }

    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");

        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"NewOrderSingle\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");

        CodecUtil.indent(builder, level);
        builder.append("\"ClOrdID\": \"");
        builder.append(clOrdID(), 0, clOrdIDLength());
        builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"Symbol\": \"");
        builder.append(symbol(), 0, symbolLength());
        builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"Side\": \"");
        builder.append(side());
        builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"TransactTime\": \"");
        CodecUtil.appendData(builder, transactTime(), transactTimeLength());
        builder.append("\",\n");

        if (hasOrderQty())
        {
            CodecUtil.indent(builder, level);
            builder.append("\"OrderQty\": \"");
            // Guarded because orderQty() throws when the field is absent.
            orderQty().appendTo(builder);
            builder.append("\",\n");
        }

        CodecUtil.indent(builder, level);
        builder.append("\"OrdType\": \"");
        builder.append(ordType());
        builder.append("\",\n");

        CodecUtil.indent(builder, level);
        builder.append("\"Price\": \"");
        price().appendTo(builder);
        builder.append("\",\n");

        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    public NewOrderSingleEncoder toEncoder(final Encoder encoder)
    {
        return this.toEncoder((NewOrderSingleEncoder)encoder);
    }

    public NewOrderSingleEncoder toEncoder(final NewOrderSingleEncoder encoder)
    {
        // The encoder is cleared first so fields from an earlier use cannot carry over.
        encoder.reset();
        encoder.clOrdID(clOrdID(), 0, clOrdIDLength());

        final InstrumentEncoder instrument = encoder.instrument();
        instrument.symbol(symbol(), 0, symbolLength());

        encoder.side(side());
        // Copies the bytes, so the encoder does not depend on this decoder's buffer afterwards.
        encoder.transactTimeAsCopy(transactTime(), 0, transactTimeLength());

        final OrderQtyDataEncoder orderQtyData = encoder.orderQtyData();
        // OrderQty is only set when present, because orderQty() throws otherwise.
        if (hasOrderQty())
        {
            orderQtyData.orderQty(orderQty());
        }

        encoder.ordType(ordType());
        encoder.price(price());

        return encoder;
    }
}
