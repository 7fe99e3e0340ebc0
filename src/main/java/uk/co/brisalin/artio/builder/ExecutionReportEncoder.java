package uk.co.brisalin.artio.builder;

import java.util.Arrays;

/**
 * Holds the fields of an ExecutionReport message, its Instrument included, as a decoder's
 * toEncoder sets them.
 */
public class ExecutionReportEncoder implements Encoder, InstrumentEncoder
{
    char[] orderID;
    int orderIDOffset;
    int orderIDLength;
    char[] execID;
    int execIDOffset;
    int execIDLength;
    char execType;
    char ordStatus;
    char[] symbol;
    int symbolOffset;
    int symbolLength;
    char side;
    byte[] transactTime;

    public void reset()
    {
        orderID = null;
        orderIDOffset = 0;
        orderIDLength = 0;
        execID = null;
        execIDOffset = 0;
        execIDLength = 0;
        execType = '\0';
        ordStatus = '\0';
        symbol = null;
        symbolOffset = 0;
        symbolLength = 0;
        side = '\0';
        transactTime = null;
    }

    public void orderID(final char[] value, final int offset, final int length)
    {
        orderID = value;
        orderIDOffset = offset;
        orderIDLength = length;
    }

    public void execID(final char[] value, final int offset, final int length)
    {
        execID = value;
        execIDOffset = offset;
        execIDLength = length;
    }

    public void execType(final char value)
    {
        execType = value;
    }

    public void ordStatus(final char value)
    {
        ordStatus = value;
    }

    public InstrumentEncoder instrument()
    {
        return this;
    }

    public void symbol(final char[] value, final int offset, final int length)
    {
        symbol = value;
        symbolOffset = offset;
        symbolLength = length;
    }

    public void side(final char value)
    {
        side = value;
    }

    public void transactTimeAsCopy(final byte[] value, final int offset, final int length)
    {
        transactTime = Arrays.copyOfRange(value, offset, offset + length);
    }
}
