/*
 * Exposes optional OrderQty; check hasOrderQty() first, since NewOrderSingleDecoder's orderQty()
 * throws when absent.
 */
package uk.co.brisalin.artio.other.decoder_flyweight;

import uk.co.brisalin.artio.fields.DecimalFloat;

public interface OrderQtyDataDecoder
{
    DecimalFloat orderQty();

    boolean hasOrderQty();
}
