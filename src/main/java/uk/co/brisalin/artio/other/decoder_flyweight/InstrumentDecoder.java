/*
 * Read access to an instrument's symbol as chars, length or view.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import org.agrona.AsciiSequenceView;

public interface InstrumentDecoder
{
    char[] symbol();

    int symbolLength();

    void symbol(AsciiSequenceView view);
}
