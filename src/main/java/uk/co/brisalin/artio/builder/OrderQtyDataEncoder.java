package uk.co.brisalin.artio.builder;

import uk.co.brisalin.artio.fields.DecimalFloat;

/**
 * The OrderQtyData component's fields, set through the message encoder that holds them.
 */
public interface OrderQtyDataEncoder
{
    /**
     * NewOrderSingleEncoder implements this and returns itself from orderQtyData().
     */
    void orderQty(DecimalFloat value);
}
