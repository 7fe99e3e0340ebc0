package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the Heartbeat decoders of both dictionaries.
 */
public interface AbstractHeartbeatDecoder
{
}
