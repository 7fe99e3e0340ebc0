package uk.co.brisalin.artio.decoder;

import java.nio.charset.StandardCharsets;

import org.agrona.AsciiSequenceView;
import org.agrona.collections.IntHashSet;

import uk.co.brisalin.artio.Constants;
import uk.co.brisalin.artio.ExecType;
import uk.co.brisalin.artio.OrdStatus;
import uk.co.brisalin.artio.Side;
import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Encoder;
import uk.co.brisalin.artio.builder.ExecutionReportEncoder;
import uk.co.brisalin.artio.builder.InstrumentEncoder;
import uk.co.brisalin.artio.builder.RejectUnknownEnumValue;
import uk.co.brisalin.artio.builder.RejectUnknownField;
import uk.co.brisalin.artio.builder.Validation;
import uk.co.brisalin.artio.dictionary.CharArrayWrapper;
import uk.co.brisalin.artio.dictionary.generation.CodecUtil;
import uk.co.brisalin.artio.util.AsciiBuffer;

@SuppressWarnings("unused")
public class ExecutionReportDecoder extends CommonDecoderImpl implements InstrumentDecoder, MessageDecoder
{
    public final IntHashSet REQUIRED_FIELDS = new IntHashSet(12);
    {
        if (Validation.CODEC_VALIDATION_ENABLED)
        {
            REQUIRED_FIELDS.add(37); // OrderID
            REQUIRED_FIELDS.add(17); // ExecID
            REQUIRED_FIELDS.add(150); // ExecType
            REQUIRED_FIELDS.add(39); // OrdStatus
            REQUIRED_FIELDS.add(55); // Symbol
            REQUIRED_FIELDS.add(54); // Side
        }
    }

    private final IntHashSet alreadyVisitedFields = new IntHashSet(14);
    private final IntHashSet unknownFields = new IntHashSet(10);
    private final IntHashSet missingRequiredFields = new IntHashSet(12);

    public boolean validate()
    {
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

        if (missingFieldsIterator.hasNext())
        {
            invalidTagId = missingFieldsIterator.nextValue();
            rejectReason = 1; // required tag missing
            return false;
        }

        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED &&
            !ExecType.isValid(execType()))
        {
            invalidTagId = 150;
            rejectReason = 5; // value is incorrect
            return false;
        }
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED &&
            !OrdStatus.isValid(ordStatus()))
        {
            invalidTagId = 39;
            rejectReason = 5;
            return false;
        }
        if (RejectUnknownEnumValue.CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED &&
            !Side.isValid(side()))
        {
            invalidTagId = 54;
            rejectReason = 5;
            return false;
        }

        return true;
    }

    public static final long MESSAGE_TYPE = 56;
    public static final String MESSAGE_TYPE_AS_STRING = "8";
    public static final char[] MESSAGE_TYPE_CHARS = "8".toCharArray();
    public static final byte[] MESSAGE_TYPE_BYTES = "8".getBytes(StandardCharsets.US_ASCII);
    public final IntHashSet messageFields;
    {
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
        messageFields.add(37);
        messageFields.add(17);
        messageFields.add(150);
        messageFields.add(39);
        messageFields.add(55);
        messageFields.add(54);
        messageFields.add(60);
        messageFields.add(10);
    }

    private final TrailerDecoder trailer = new TrailerDecoder();
    private final HeaderDecoder header = new HeaderDecoder(trailer);

    public TrailerDecoder trailer() { return trailer; }

    public HeaderDecoder header() { return header; }

    private char[] orderID = new char[1];
    private int orderIDOffset;
    private int orderIDLength;
    private final CharArrayWrapper orderIDWrapper = new CharArrayWrapper();

    private char[] execID = new char[1];
    private int execIDOffset;
    private int execIDLength;
    private final CharArrayWrapper execIDWrapper = new CharArrayWrapper();

    private char execType = '\u0001';
    private final CharArrayWrapper execTypeWrapper = new CharArrayWrapper();

    private char ordStatus = '\u0001';
    private final CharArrayWrapper ordStatusWrapper = new CharArrayWrapper();

    private char[] symbol = new char[1];
    private int symbolOffset;
    private int symbolLength;
    private final CharArrayWrapper symbolWrapper = new CharArrayWrapper();

    private char side = '\u0001';
    private final CharArrayWrapper sideWrapper = new CharArrayWrapper();

    private byte[] transactTime = new byte[24];
    private int transactTimeOffset;
    private int transactTimeLength;
    private boolean hasTransactTime;

    public char[] orderID()
    {
        return orderID;
    }

    public int orderIDLength()
    {
        return orderIDLength;
    }

    public String orderIDAsString()
    {
        return new String(orderID, 0, orderIDLength);
    }

    public void orderID(final AsciiSequenceView asciiSeqView)
    {
        asciiSeqView.wrap(buffer, orderIDOffset, orderIDLength);
    }
    public char[] execID()
    {
        return execID;
    }

    public int execIDLength()
    {
        return execIDLength;
    }

    public String execIDAsString()
    {
        return new String(execID, 0, execIDLength);
    }

    public void execID(final AsciiSequenceView asciiSeqView)
    {
        asciiSeqView.wrap(buffer, execIDOffset, execIDLength);
    }
    public char execType()
    {
        return execType;
    }

    public ExecType execTypeAsEnum()
    {
        return ExecType.decode(execType);
    }

    public char ordStatus()
    {
        return ordStatus;
    }

    public OrdStatus ordStatusAsEnum()
    {
        return OrdStatus.decode(ordStatus);
    }

    public char[] symbol()
    {
        return symbol;
    }

    public int symbolLength()
    {
        return symbolLength;
    }

    public String symbolAsString()
    {
        return new String(symbol, 0, symbolLength);
    }

    public void symbol(final AsciiSequenceView asciiSeqView)
    {
        asciiSeqView.wrap(buffer, symbolOffset, symbolLength);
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
        if (!hasTransactTime)
        {
            throw new IllegalArgumentException("No value for optional field: TransactTime");
        }

        return transactTime;
    }

    public boolean hasTransactTime()
    {
        return hasTransactTime;
    }

    public int transactTimeLength()
    {
        if (!hasTransactTime)
        {
            throw new IllegalArgumentException("No value for optional field: TransactTime");
        }

        return transactTimeLength;
    }

    public String transactTimeAsString()
    {
        return hasTransactTime ? new String(transactTime, 0, transactTimeLength) : null;
    }

    public void transactTime(final AsciiSequenceView asciiSeqView)
    {
        if (!hasTransactTime)
        {
            throw new IllegalArgumentException("No value for optional field: TransactTime");
        }

        asciiSeqView.wrap(buffer, transactTimeOffset, transactTimeLength);
    }

    public int decode(AsciiBuffer buffer, int offset, int length)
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

        decode_scan_loop:
        while (position < end)
        {
            final int equalsPosition = buffer.scan(position, end, '=');
            if (equalsPosition == -1)
            {
                return position;
            }

            final int tag = buffer.getInt(position, equalsPosition);
            final int valueOffset = equalsPosition + 1;

            final int endOfField = buffer.scan(valueOffset, end, (byte) 1);
            if (endOfField == -1 || equalsPosition == -1)
            {
                rejectReason = 5;
                break decode_scan_loop;
            }

            final int valueLength = endOfField - valueOffset;

            if (Validation.CODEC_VALIDATION_ENABLED)
            {
                if (tag <= 0)
                {
                    invalidTagId = tag;
                    rejectReason = 0; // invalid tag number
                }
                else if (valueLength == 0)
                {
                    invalidTagId = tag;
                    rejectReason = 4; // tag specified without a value
                }
                if (!alreadyVisitedFields.add(tag))
                {
                    invalidTagId = tag;
                    rejectReason = 13; // tag appears more than once
                }

                missingRequiredFields.remove(tag);
                seenFieldCount++;
            }

            switch (tag)
            {
                case 37: // OrderID
                {
                    orderID = buffer.getChars(orderID, valueOffset, valueLength);
                    orderIDOffset = valueOffset;
                    orderIDLength = valueLength;
                    break;
                }

                case 17: // ExecID
                {
                    execID = buffer.getChars(execID, valueOffset, valueLength);
                    execIDOffset = valueOffset;
                    execIDLength = valueLength;
                    break;
                }

                case 150: // ExecType
                {
                    execType = buffer.getChar(valueOffset);
                    break;
                }

                case 39: // OrdStatus
                {
                    ordStatus = buffer.getChar(valueOffset);
                    break;
                }

                case 55: // Symbol
                {
                    symbol = buffer.getChars(symbol, valueOffset, valueLength);
                    symbolOffset = valueOffset;
                    symbolLength = valueLength;
                    break;
                }

                case 54: // Side
                {
                    side = buffer.getChar(valueOffset);
                    break;
                }

                case 60: // TransactTime
                {
                    hasTransactTime = true;
                    transactTime = buffer.getBytes(transactTime, valueOffset, valueLength);
                    transactTimeOffset = valueOffset;
                    transactTimeLength = valueLength;
                    break;
                }

                default:
                    if (!RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED)
                    {
                        // Unknown fields that aren't rejected may repeat.
                        alreadyVisitedFields.remove(tag);
                    }
                    else if (!trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        unknownFields.add(tag);
                    }

                    if (RejectUnknownField.CODEC_REJECT_UNKNOWN_FIELD_ENABLED || trailer.REQUIRED_FIELDS.contains(tag))
                    {
                        position += trailer.decode(buffer, position, end - position);
                        return position - offset;
                    }

                    break;
            }

            if (position < endOfField + 1)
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
        resetTransactTime();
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

    public void resetTransactTime()
    {
        hasTransactTime = false;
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

    public StringBuilder appendTo(final StringBuilder builder, final int indentLevel)
    {
        builder.append("{\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"MessageName\": ").append("\"ExecutionReport\"").append(",\n");

        builder.append("  \"header\": ");
        header().appendTo(builder, indentLevel + 1).append("\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"OrderID\": \"").append(orderID(), 0, orderIDLength()).append("\",\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"ExecID\": \"").append(execID(), 0, execIDLength()).append("\",\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"ExecType\": \"").append(execType).append("\",\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"OrdStatus\": \"").append(ordStatus).append("\",\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"Symbol\": \"").append(symbol(), 0, symbolLength()).append("\",\n");
        CodecUtil.indent(builder, indentLevel);
        builder.append("\"Side\": \"").append(side).append("\",\n");

        if (hasTransactTime())
        {
            CodecUtil.indent(builder, indentLevel);
            builder.append("\"TransactTime\": \"");
            CodecUtil.appendData(builder, transactTime, transactTimeLength);
            builder.append("\",\n");
        }
        CodecUtil.indent(builder, indentLevel - 1);
        builder.append("}");

        return builder;
    }

    public ExecutionReportEncoder toEncoder(final Encoder encoder)
    {
        return toEncoder((ExecutionReportEncoder) encoder);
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
        if (hasTransactTime())
        {
            encoder.transactTimeAsCopy(transactTime(), 0, transactTimeLength());
        }

        return encoder;
    }
}
