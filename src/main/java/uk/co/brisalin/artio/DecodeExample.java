package uk.co.brisalin.artio;

import java.nio.charset.StandardCharsets;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Decoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Decodes one message with the decoder named, prints it and whether it is valid.
 */
public final class DecodeExample
{
    private static final String USAGE =
        "usage: DecodeExample <decoder class below uk.co.brisalin.artio, e.g. decoder.NewOrderSingleDecoder> " +
        "'<FIX message, with | standing for the SOH byte>'";

    public static void main(final String[] args) throws ReflectiveOperationException
    {
        final Class<?> type = args.length < 2 ? null : decoderClass("uk.co.brisalin.artio." + args[0]);
        if (type == null || type.isInterface() || !Decoder.class.isAssignableFrom(type))
        {
            System.out.println(USAGE);
            System.exit(1);
        }
        final Decoder decoder = (Decoder)type.getDeclaredConstructor().newInstance();
        final byte[] message = args[1].replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII);
        decoder.decode(new AsciiBuffer(message), 0, message.length);
        System.out.println(decoder);
        if (decoder.validate())
        {
            System.out.println("valid");
        }
        else
        {
            final CommonDecoderImpl invalid = (CommonDecoderImpl)decoder;
            System.out.println("invalid: tag " + invalid.invalidTagId() + " reason " + invalid.rejectReason());
        }
    }

    private static Class<?> decoderClass(final String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (final ClassNotFoundException e)
        {
            return null;
        }
    }
}
