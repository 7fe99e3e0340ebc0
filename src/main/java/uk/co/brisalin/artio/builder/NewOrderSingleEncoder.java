package uk.co.brisalin.artio.builder;

import java.util.Arrays;

import uk.co.brisalin.artio.fields.DecimalFloat;

/**
 * Holds the fields of a NewOrderSingle message, its Instrument and OrderQtyData included, as a
 * decoder's toEncoder sets them.
 */
public class NewOrderSingleEncoder implements Encoder, InstrumentEncoder, OrderQtyDataEncoder
{
    char[] clOrdID;
    int clOrdIDOffset;
    int clOrdIDLength;
    char[] symbol;
    int symbolOffset;
    int symbolLength;
    char side;
    byte[] transactTime;
    DecimalFloat orderQty;
    char ordType;
    DecimalFloat price;

    public void reset()
    {
        clOrdID = null;
        clOrdIDOffset = 0;
        clOrdIDLength = 0;
        symbol = null;
        symbolOffset = 0;
        symbolLength = 0;
        side = '\0';
        transactTime = null;
        orderQty = null;
        ordType = '\0';
        price = null;
    }

    public void clOrdID(final char[] value, final int offset, final int length)
    {
        clOrdID = value;
        clOrdIDOffset = offset;
        clOrdIDLength = length;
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

    public OrderQtyDataEncoder orderQtyData()
    {
        return this;
    }

    public void orderQty(final DecimalFloat value)
    {
        orderQty = value;
    }

    public void ordType(final char value)
    {
        ordType = value;
    }

    public void price(final DecimalFloat value)
    {
        price = value;
    }
}
