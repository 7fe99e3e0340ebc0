package uk.co.brisalin.artio.other.builder;

/**
 * The NewOrderSingle encoder of the other dictionary, whose components are this package's.
 */
public class NewOrderSingleEncoder extends uk.co.brisalin.artio.builder.NewOrderSingleEncoder
    implements InstrumentEncoder, OrderQtyDataEncoder
{
    /**
     * This class implements both components, so each accessor returns this same object.
     */
    @Override
    public InstrumentEncoder instrument()
    {
        return this;
    }

    @Override
    public OrderQtyDataEncoder orderQtyData()
    {
        return this;
    }
}
