package uk.co.brisalin.artio.other.builder;

/**
 * The ResendRequest encoder of the other dictionary, the same as the base one.
 */
public class ResendRequestEncoder extends uk.co.brisalin.artio.builder.ResendRequestEncoder
{
}
