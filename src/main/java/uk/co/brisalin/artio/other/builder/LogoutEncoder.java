package uk.co.brisalin.artio.other.builder;

/**
 * The Logout encoder of the other dictionary, the same as the base one.
 */
public class LogoutEncoder extends uk.co.brisalin.artio.builder.LogoutEncoder
{
}
