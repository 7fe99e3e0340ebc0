/*
 * Read access to the OrderQty field and whether it is present.
 */
package uk.co.brisalin.artio.decoder_flyweight;

import uk.co.brisalin.artio.fields.DecimalFloat;

public interface OrderQtyDataDecoder
{
    DecimalFloat orderQty();

    boolean hasOrderQty();
}
