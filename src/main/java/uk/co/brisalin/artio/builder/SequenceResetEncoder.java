package uk.co.brisalin.artio.builder;

/**
 * Holds the fields of a SequenceReset message as a decoder's toEncoder sets them.
 */
public class SequenceResetEncoder implements Encoder
{
    /**
     * After reset the flag reads false, so an absent flag and a false one look the same.
     */
    boolean gapFillFlag;
    int newSeqNo;

    public void reset()
    {
        gapFillFlag = false;
        newSeqNo = 0;
    }

    public void gapFillFlag(final boolean value)
    {
        gapFillFlag = value;
    }

    public void newSeqNo(final int value)
    {
        newSeqNo = value;
    }
}
