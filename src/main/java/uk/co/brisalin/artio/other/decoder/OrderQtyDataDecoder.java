/*
 * Exposes the optional OrderQty decimal and whether it was present.
 */
package uk.co.brisalin.artio.other.decoder;

import uk.co.brisalin.artio.fields.DecimalFloat;

public interface OrderQtyDataDecoder
{
    DecimalFloat orderQty();

    boolean hasOrderQty();

}
