package uk.co.brisalin.artio.decoder_flyweight;

/**
 * The trailer is the same in both dictionaries.
 */
public class TrailerDecoder extends uk.co.brisalin.artio.other.decoder_flyweight.TrailerDecoder
{
}
