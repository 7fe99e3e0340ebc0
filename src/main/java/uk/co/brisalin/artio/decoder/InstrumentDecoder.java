/*
 * Lets callers read the Symbol field from any decoder that carries it.
 */
package uk.co.brisalin.artio.decoder;

import org.agrona.AsciiSequenceView;

public interface InstrumentDecoder
{
    char[] symbol();

    int symbolLength();

    void symbol(AsciiSequenceView asciiSeqView);
}
