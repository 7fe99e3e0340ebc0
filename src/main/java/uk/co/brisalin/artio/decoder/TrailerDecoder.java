package uk.co.brisalin.artio.decoder;

/**
 * The trailer is the same in both dictionaries.
 */
public class TrailerDecoder extends uk.co.brisalin.artio.other.decoder.TrailerDecoder
{
}
