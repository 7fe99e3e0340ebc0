package uk.co.brisalin.artio.other.decoder;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;

/**
 * This dictionary's header has the main dictionary's fields and tag 999.
 */
public class HeaderDecoder extends uk.co.brisalin.artio.decoder.HeaderDecoder
{
    public HeaderDecoder(final CommonDecoderImpl trailer)
    {
        // 999 is the tag this dictionary's header adds to the main one.
        super(999);
    }
}
