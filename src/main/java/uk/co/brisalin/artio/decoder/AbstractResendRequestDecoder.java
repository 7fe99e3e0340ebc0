package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the ResendRequest decoders of both dictionaries.
 */
public interface AbstractResendRequestDecoder
{
    int beginSeqNo();

    int endSeqNo();
}
