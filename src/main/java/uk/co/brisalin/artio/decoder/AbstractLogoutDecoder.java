package uk.co.brisalin.artio.decoder;

import org.agrona.AsciiSequenceView;

/**
 * Implemented by the Logout decoders of both dictionaries.
 */
public interface AbstractLogoutDecoder
{
    char[] text();

    int textLength();

    boolean hasText();

    String textAsString();

    void text(AsciiSequenceView view);
}
