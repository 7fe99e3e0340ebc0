package uk.co.brisalin.artio.decoder_flyweight;

/**
 * The header is the same for both packages of the dictionary.
 */
public class HeaderDecoder extends uk.co.brisalin.artio.decoder.HeaderDecoder
{
    public HeaderDecoder(final TrailerDecoder trailer)
    {
        // The trailer is passed on but not used to decode the header.
        super(trailer);
    }
}
