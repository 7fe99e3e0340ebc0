package uk.co.brisalin.artio.other.builder;

/**
 * The Heartbeat encoder of the other dictionary, the same as the base one.
 */
public class HeartbeatEncoder extends uk.co.brisalin.artio.builder.HeartbeatEncoder
{
}
