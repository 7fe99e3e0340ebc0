/*
 * Gives callers the header and trailer decoders of any decoded message.
 */
package uk.co.brisalin.artio.other.decoder;

import uk.co.brisalin.artio.builder.Decoder;

public interface MessageDecoder
    extends Decoder
{
    HeaderDecoder header();

    TrailerDecoder trailer();
}
