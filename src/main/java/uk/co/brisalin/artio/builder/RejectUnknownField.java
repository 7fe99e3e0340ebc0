package uk.co.brisalin.artio.builder;

/**
 * Unknown fields are rejected only when the system property fix.codecs.reject_unknown_field is true.
 */
public final class RejectUnknownField
{
    /**
     * Read once when the class loads; later property changes have no effect.
     */
    public static final boolean CODEC_REJECT_UNKNOWN_FIELD_ENABLED = Boolean.getBoolean("fix.codecs.reject_unknown_field");
}
