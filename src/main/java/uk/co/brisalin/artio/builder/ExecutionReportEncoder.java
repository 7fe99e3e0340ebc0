/*
 * Stores ExecutionReport fields, each array setter keeping its own copy of the slice it is given.
 * instrument() returns this encoder, so the symbol set through it lands in this object's field.
 * reset returns every field to null or '\0'.
 */
package uk.co.brisalin.artio.builder;

import java.util.Arrays;

/**
 * Holds the fields of an ExecutionReport message, its Instrument included, as a decoder's
 * toEncoder sets them.
 */
public class ExecutionReportEncoder implements Encoder, InstrumentEncoder
{
    char[] orderID;
    char[] execID;
    char execType;
    char ordStatus;
    char[] symbol;
    char side;
    byte[] transactTime;

    public void reset()
    {
        orderID = null;
        execID = null;
        execType = '\0';
        ordStatus = '\0';
        symbol = null;
        side = '\0';
        transactTime = null;
    }

    public void orderID(final char[] value, final int offset, final int length)
    {
        // copyOfRange copies, so later writes to the caller's array leave this field unchanged.
        // When offset + length runs past the array, the copy is padded with '\0'.
        orderID = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void execID(final char[] value, final int offset, final int length)
    {
        execID = Arrays.copyOfRange(value, offset, offset + length);
    }

    public void execType(final char value)
    {
        execType = value;
    }

    public void ordStatus(final char value)
    {
        ordStatus = value;
    }

    /**
     * There is no separate component object, so symbol(...) through this reference writes the
     * symbol field here.
     */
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
}
