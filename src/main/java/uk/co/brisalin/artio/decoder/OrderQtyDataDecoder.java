/*
 * Gives the OrderQty decimal value and a flag telling whether it was present.
 */
package uk.co.brisalin.artio.decoder;

import uk.co.brisalin.artio.fields.DecimalFloat;

public interface OrderQtyDataDecoder
{
    DecimalFloat orderQty();

    boolean hasOrderQty();
}
