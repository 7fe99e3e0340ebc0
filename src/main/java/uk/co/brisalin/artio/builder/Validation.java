package uk.co.brisalin.artio.builder;

/**
 * Codec validation is on unless the system property fix.codecs.no_validation is true.
 */
public final class Validation
{
    /**
     * Read once at class load; an unset or non-true property keeps validation on.
     */
    public static final boolean CODEC_VALIDATION_ENABLED = !Boolean.getBoolean("fix.codecs.no_validation");
}
