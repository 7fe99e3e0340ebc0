package uk.co.brisalin.artio;

import java.nio.charset.StandardCharsets;

import uk.co.brisalin.artio.builder.Decoder;
import uk.co.brisalin.artio.util.AsciiBuffer;

/**
 * Builds FIX messages for the tests, with | standing for the SOH byte.
 */
public final class FixMessages
{
    public static final String HEADER = "49=SENDER|56=TARGET|34=2|52=20261212-12:00:00.000|";

    /**
     * A whole message: BeginString, BodyLength, MsgType, the rest of the header, the body and CheckSum.
     */
    public static String message(final String msgType, final String body)
    {
        final String afterBodyLength = "35=" + msgType + "|" + HEADER + body;
        final String beforeCheckSum = "8=FIX.4.4|9=" + afterBodyLength.length() + "|" + afterBodyLength;
        int checkSum = 0;
        for (final byte b : soh(beforeCheckSum))
        {
            checkSum += b;
        }
        return beforeCheckSum + String.format("10=%03d|", checkSum & 0xFF);
    }

    public static <T extends Decoder> T decode(final T decoder, final String message)
    {
        final byte[] bytes = soh(message);
        decoder.decode(new AsciiBuffer(bytes), 0, bytes.length);
        return decoder;
    }

    private static byte[] soh(final String message)
    {
        return message.replace('|', '\u0001').getBytes(StandardCharsets.US_ASCII);
    }
}
