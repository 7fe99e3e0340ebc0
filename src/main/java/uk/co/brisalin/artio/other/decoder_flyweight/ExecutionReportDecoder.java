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
import uk.co.brisalin.artio.other.Constants;
import uk.co.brisalin.artio.other.ExecType;
import uk.co.brisalin.artio.other.OrdStatus;
import uk.co.brisalin.artio.other.Side;
import uk.co.brisalin.artio.other.builder.ExecutionReportEncoder;
import uk.co.brisalin.artio.other.builder.InstrumentEncoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

public class ExecutionReportDecoder
    extends CommonDecoderImpl
     implements InstrumentDecoder,
MessageDecoder
{
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(12);
    private final IntHashSet alreadyVisitedFields;
    private final IntHashSet unknownFields;
    private final IntHashSet missingRequiredFields;

    public ExecutionReportDecoder()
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

        alreadyVisitedFields = new IntHashSet(12);
        unknownFields = new IntHashSet(10);
        missingRequiredFields = new IntHashSet(12);

        messageFields = new IntHashSet(46);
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

        trailer = new TrailerDecoder();
        header = new HeaderDecoder(trailer);

        orderID = new char[1];
        orderIDWrapper = new CharArrayWrapper();

        execID = new char[1];
        execIDWrapper = new CharArrayWrapper();

        execType = '\u0001';
        execTypeWrapper = new CharArrayWrapper();

        ordStatus = '\u0001';
        ordStatusWrapper = new CharArrayWrapper();

        symbol = new char[1];
        symbolWrapper = new CharArrayWrapper();

        side = '\u0001';
        sideWrapper = new CharArrayWrapper();
    }

    @Override
    public boolean validate()
    {
        if (rejectReason != -1)
        {
            return false;
        }

        IntHashSet.IntIterator missingFieldsIterator = missingRequiredFields.iterator();
        IntHashSet.IntIterator unknownFieldsIterator = unknownFields.iterator();

        if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && unknownFieldsIterator.hasNext())
        {
            invalidTagId = unknownFieldsIterator.nextValue();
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
            rejectReason = 1;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !ExecType.isValid(execType()))
        {
            invalidTagId = 150;
            rejectReason = 5;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !OrdStatus.isValid(ordStatus()))
        {
            invalidTagId = 39;
            rejectReason = 5;
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED && !Side.isValid(side()))
        {
            invalidTagId = 54;
            rejectReason = 5;
            return false;
        }

        return true;
    }

    public static final long MESSAGE_TYPE = 56L;
    public static final String MESSAGE_TYPE_AS_STRING = "8";

    public static final char[] MESSAGE_TYPE_CHARS = MESSAGE_TYPE_AS_STRING.toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = MESSAGE_TYPE_AS_STRING.getBytes(StandardCharsets.US_ASCII);

    public final IntHashSet messageFields;

    private final TrailerDecoder trailer;

    @Override
    public TrailerDecoder trailer()
    {
        return trailer;
    }

    private final HeaderDecoder header;

    @Override
    public HeaderDecoder header()
    {
        return header;
    }

    private char[] orderID;
    private int orderIDOffset;
    private int orderIDLength;
    private final CharArrayWrapper orderIDWrapper;

    public char[] orderID()
    {
        if (buffer != null && orderIDLength > 0)
        {
            orderID = buffer.getChars(orderID, orderIDOffset, orderIDLength);
        }

        return orderID;
    }

    public int orderIDLength()
    {
        return orderIDLength;
    }

    public String orderIDAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(orderIDOffset, orderIDLength) : "";
    }

    public void orderID(AsciiSequenceView view)
    {
        view.wrap(buffer, orderIDOffset, orderIDLength);
    }

    private char[] execID;
    private int execIDOffset;
    private int execIDLength;
    private final CharArrayWrapper execIDWrapper;

    public char[] execID()
    {
        if (buffer != null && execIDLength > 0)
        {
            execID = buffer.getChars(execID, execIDOffset, execIDLength);
        }

        return execID;
    }

    public int execIDLength()
    {
        return execIDLength;
    }

    public String execIDAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(execIDOffset, execIDLength) : "";
    }

    public void execID(AsciiSequenceView view)
    {
        view.wrap(buffer, execIDOffset, execIDLength);
    }

    private char execType;
    private final CharArrayWrapper execTypeWrapper;

    public char execType()
    {
        return execType;
    }

    public ExecType execTypeAsEnum()
    {
        return ExecType.decode(execType);
    }
    private char ordStatus;
    private final CharArrayWrapper ordStatusWrapper;

    public char ordStatus()
    {
        return ordStatus;
    }

    public OrdStatus ordStatusAsEnum()
    {
        return OrdStatus.decode(ordStatus);
    }
    private char[] symbol;
    private int symbolOffset;
    private int symbolLength;
    private final CharArrayWrapper symbolWrapper;

    @Override
    public char[] symbol()
    {
        if (buffer != null && symbolLength > 0)
        {
            symbol = buffer.getChars(symbol, symbolOffset, symbolLength);
        }

        return symbol;
    }

    @Override
    public int symbolLength()
    {
        return symbolLength;
    }

    public String symbolAsString()
    {
        return buffer != null ? buffer.getStringWithoutLengthAscii(symbolOffset, symbolLength) : "";
    }

    @Override
    public void symbol(AsciiSequenceView view)
    {
        view.wrap(buffer, symbolOffset, symbolLength);
    }

    private char side;
    private final CharArrayWrapper sideWrapper;

    public char side()
    {
        return side;
    }

    public Side sideAsEnum()
    {
        return Side.decode(side);
    }

    @Override
    public int decode(
        final AsciiBuffer buffer, final int offset, final int length)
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

        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }
            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;
            final int endOfField = buffer.scan(valueOffset, end, (byte)1);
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

                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch (tag)
            {
                case 37:
                    this.orderIDOffset = valueOffset;
                    this.orderIDLength = valueLength;
                    break;

                case 17:
                    this.execIDOffset = valueOffset;
                    this.execIDLength = valueLength;
                    break;

                case 150:
                    this.execType = buffer.getChar(valueOffset);
                    break;

                case 39:
                    this.ordStatus = buffer.getChar(valueOffset);
                    break;

                case 55:
                    this.symbolOffset = valueOffset;
                    this.symbolLength = valueLength;
                    break;

                case 54:
                    this.side = buffer.getChar(valueOffset);
                    break;

                default:
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED && !trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        break;
                    }
                    position += trailer.decode(buffer, position, end - position);
                    return position - offset;
            }

            if (position < endOfField + 1)
            {
                position = endOfField + 1;
            }
        }

        position += trailer.decode(buffer, position, end - position);
        return position - offset;
    }

    @Override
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
        resetOrderID();
        resetExecID();
        resetExecType();
        resetOrdStatus();
        resetSide();
        resetSymbol();
    }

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
        execType = '\u0001';
    }
    public void resetOrdStatus()
    {
        ordStatus = '\u0001';
    }
    public void resetSide()
    {
        side = '\u0001';
    }

    public void resetSymbol()
    {
        symbolOffset = 0;
        symbolLength = 0;
    }

    @Override
    public String toString()
    {
        return appendTo(new StringBuilder()).toString();
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder)
    {
        return appendTo(builder, 1);
    }

    @Override
    public StringBuilder appendTo(final StringBuilder builder, final int level)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, level);
        builder.append("\"MessageName\": \"ExecutionReport\",\n");
        builder.append("  \"header\": ");
        header.appendTo(builder, level + 1);
        builder.append("\n");
        CodecUtil.indent(builder, level);
        builder.append("\"OrderID\": \"");
        builder.append(orderID(), 0, orderIDLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"ExecID\": \"");
        builder.append(execID(), 0, execIDLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"ExecType\": \"");
        builder.append(execType());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"OrdStatus\": \"");
        builder.append(ordStatus());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Symbol\": \"");
        builder.append(symbol(), 0, symbolLength());
        builder.append("\",\n");
        CodecUtil.indent(builder, level);
        builder.append("\"Side\": \"");
        builder.append(side());
        builder.append("\",\n");
        CodecUtil.indent(builder, level - 1);
        builder.append("}");
        return builder;
    }

    @Override
    public ExecutionReportEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((ExecutionReportEncoder)encoder);
    }

    public ExecutionReportEncoder toEncoder(final ExecutionReportEncoder encoder)
    {
        encoder.reset();
        encoder.orderID(orderID(), 0, orderIDLength());
        encoder.execID(execID(), 0, execIDLength());
        encoder.execType(execType());
        encoder.ordStatus(ordStatus());
        final InstrumentEncoder instrument = encoder.instrument();
        instrument.symbol(symbol(), 0, symbolLength());
        encoder.side(side());
        return encoder;
    }
}
