package uk.co.brisalin.artio.builder;

/**
 * The Instrument component's fields, set through the message encoder that holds them.
 */
public interface InstrumentEncoder
{
    /**
     * Implemented by the message encoders, whose instrument() returns themselves.
     */
    void symbol(char[] value, int offset, int length);
}
