package uk.co.brisalin.artio.other.decoder;

import org.agrona.AsciiSequenceView;

@SuppressWarnings("unused")
public interface InstrumentDecoder
{
    /**
     * Only the first symbolLength() characters belong to the value.
     */
    char[] symbol();

    int symbolLength();

/* Fills the AsciiSequenceView with the value of symbol. */
    void symbol(AsciiSequenceView view);
}
