package uk.co.brisalin.artio.builder;

import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * A message decoder: decode a message, validate it, print it, copy it into an encoder, reset it.
 */
public interface Decoder
{
    int decode(AsciiBuffer buffer, int offset, int length);

    void reset();

    boolean validate();

    StringBuilder appendTo(StringBuilder builder);

    /**
     * level is the indent depth, two spaces each, as HeaderDecoder.appendTo applies it.
     */
    StringBuilder appendTo(StringBuilder builder, int level);

    Encoder toEncoder(Encoder encoder);

    CommonDecoderImpl header();
}
