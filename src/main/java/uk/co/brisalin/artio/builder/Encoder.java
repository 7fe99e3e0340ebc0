package uk.co.brisalin.artio.builder;

/**
 * A message encoder, which a decoder's toEncoder fills.
 */
public interface Encoder
{
}
