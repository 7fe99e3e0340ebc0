/*
 * Decoders for a whole message expose their header and trailer decoders.
 */
package uk.co.brisalin.artio.decoder;

import uk.co.brisalin.artio.builder.Decoder;

public interface MessageDecoder extends Decoder
{
    TrailerDecoder trailer();

    HeaderDecoder header();
}
