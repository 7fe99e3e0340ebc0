package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the TestRequest decoders of both dictionaries.
 */
public interface AbstractTestRequestDecoder
{
}
