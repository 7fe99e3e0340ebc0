package uk.co.brisalin.artio.other.builder;

/**
 * The SequenceReset encoder of the other dictionary, the same as the base one.
 */
public class SequenceResetEncoder extends uk.co.brisalin.artio.builder.SequenceResetEncoder
{
}
