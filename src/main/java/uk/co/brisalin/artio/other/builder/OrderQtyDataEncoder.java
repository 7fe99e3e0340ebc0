package uk.co.brisalin.artio.other.builder;

/**
 * The OrderQtyData component encoder of the other dictionary, the same as the base one.
 */
public interface OrderQtyDataEncoder extends uk.co.brisalin.artio.builder.OrderQtyDataEncoder
{
}
