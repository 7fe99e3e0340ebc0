package uk.co.brisalin.artio.builder;

/**
 * Holds the fields of a ResendRequest message as a decoder's toEncoder sets them.
 */
public class ResendRequestEncoder implements Encoder
{
    /**
     * Both numbers read 0 after reset; no order between them is checked.
     */
    int beginSeqNo;
    int endSeqNo;

    public void reset()
    {
        beginSeqNo = 0;
        endSeqNo = 0;
    }

    public void beginSeqNo(final int value)
    {
        beginSeqNo = value;
    }

    public void endSeqNo(final int value)
    {
        endSeqNo = value;
    }
}
