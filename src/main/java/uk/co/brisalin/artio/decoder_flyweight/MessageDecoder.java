/*
 * A Decoder that also exposes its header and trailer decoders.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import uk.co.brisalin.artio.builder.Decoder;

public interface MessageDecoder extends Decoder
{
    HeaderDecoder header();

    TrailerDecoder trailer();
}
