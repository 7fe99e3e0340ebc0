package uk.co.brisalin.artio.dictionary;

/**
 * Held beside each char array field of a decoder; it carries nothing yet.
 */
public class CharArrayWrapper
{
}
