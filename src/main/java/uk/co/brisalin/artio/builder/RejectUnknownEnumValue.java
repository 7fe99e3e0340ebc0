package uk.co.brisalin.artio.builder;

/**
 * Unknown enum values are rejected only when the system property
 * fix.codecs.reject_unknown_enum_value is true.
 */
public final class RejectUnknownEnumValue
{
    /**
     * Read once when the class loads; later property changes have no effect.
     */
    public static final boolean CODEC_REJECT_UNKNOWN_ENUM_VALUE_ENABLED =
        Boolean.getBoolean("fix.codecs.reject_unknown_enum_value");
}
