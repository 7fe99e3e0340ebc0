/*
 * A Decoder whose header and trailer accessors return these typed flyweights.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import uk.co.brisalin.artio.builder.Decoder;

public interface MessageDecoder extends Decoder
{
    TrailerDecoder trailer();

    @Override
    HeaderDecoder header();
}
