/*
 * Stores NewOrderSingle fields as a decoder's toEncoder sets them. instrument() and orderQtyData()
 * both return this encoder, so component fields are written straight into its own fields. Arrays
 * and DecimalFloat values are copied on set, and reset returns each field to null or '\0'.
 */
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
    char[] symbol;
    char side;
    byte[] transactTime;
    DecimalFloat orderQty;
    char ordType;
    DecimalFloat price;

    public void reset()
    {
        clOrdID = null;
        symbol = null;
        side = '\0';
        transactTime = null;
        orderQty = null;
        ordType = '\0';
        price = null;
    }

    public void clOrdID(final char[] value, final int offset, final int length)
    {
        clOrdID = Arrays.copyOfRange(value, offset, offset + length);
    }

    public InstrumentEncoder instrument()
    {
        return this;
    }

    public void symbol(final char[] value, final int offset, final int length)
    {
        symbol = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void side(final char value)
    {
        side = value;
    }

    public void transactTimeAsCopy(final byte[] value, final int offset, final int length)
    {
        transactTime = Arrays.copyOfRange(value, offset, offset + length);
    }

    /**
     * This returns the same object, so orderQty(...) through it sets this encoder's orderQty.
     */
    public OrderQtyDataEncoder orderQtyData()
    {
        return this;
    }

    public void orderQty(final DecimalFloat value)
    {
        // copy() makes a new DecimalFloat, so a decoder reusing its number for the next message
        // leaves this value unchanged.
        orderQty = value.copy();
    }

    public void ordType(final char value)
    {
        ordType = value;
    }

    public void price(final DecimalFloat value)
    {
        // Copied for the same reason as orderQty; a null value throws NullPointerException.
        price = value.copy();
    }
}
