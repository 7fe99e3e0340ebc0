package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the Logon decoders of both dictionaries.
 */
public interface AbstractLogonDecoder
{
}
