package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the UserRequest decoders of both dictionaries.
 */
public interface AbstractUserRequestDecoder
{
}
