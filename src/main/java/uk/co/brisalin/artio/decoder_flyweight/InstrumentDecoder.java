/*
 * Exposes a symbol as a char array, its length, or an AsciiSequenceView.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import org.agrona.AsciiSequenceView;

@SuppressWarnings("unused")
public interface InstrumentDecoder
{

    char[] symbol();

    int symbolLength();

    void symbol(AsciiSequenceView view);
}
