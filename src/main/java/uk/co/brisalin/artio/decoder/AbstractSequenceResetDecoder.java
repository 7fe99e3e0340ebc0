package uk.co.brisalin.artio.decoder;

/**
 * Implemented by the SequenceReset decoders of both dictionaries.
 */
public interface AbstractSequenceResetDecoder
{
    boolean gapFillFlag();

    boolean hasGapFillFlag();

    int newSeqNo();
}
