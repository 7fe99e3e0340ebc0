package uk.co.brisalin.artio.other.builder;

/**
 * The Instrument component encoder of the other dictionary, the same as the base one.
 */
public interface InstrumentEncoder extends uk.co.brisalin.artio.builder.InstrumentEncoder
{
}
