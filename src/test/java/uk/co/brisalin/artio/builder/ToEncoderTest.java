/*
 * Checks that toEncoder writes the decoded NewOrderSingle values into a supplied encoder and
 * returns that same encoder.
 */
package uk.co.brisalin.artio.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.decoder.NewOrderSingleDecoder;

class ToEncoderTest
{
    @Test
    void copiesADecodedMessageIntoItsEncoder()
    {
        final NewOrderSingleDecoder decoder = decode(
            new NewOrderSingleDecoder(),
            message("D", "11=ORD1|55=VOD.L|54=1|60=20261212-12:00:01.000|38=100|40=2|44=101.25|"));
        final NewOrderSingleEncoder encoder = new NewOrderSingleEncoder();

        assertSame(encoder, decoder.toEncoder((Encoder)encoder));
        // The decoder is reset and a different order is decoded into it before the assertions run,
        // which shows the encoder still holds the first order's values after the decoder has moved
        // on.
        decoder.reset();
        decode(decoder, message("D", "11=O9|55=BP|54=2|60=20261212-12:00:09.000|38=5|40=1|44=7|"));

        assertEquals("ORD1", new String(encoder.clOrdID));
        assertEquals("VOD.L", new String(encoder.symbol));
        assertEquals('1', encoder.side);
        assertEquals(
            "20261212-12:00:01.000",
            new String(encoder.transactTime, StandardCharsets.US_ASCII));
        // Quantity and price are compared through appendTo output, giving 100 and 101.25 as they
        // appeared in the first message.
        assertEquals("100", encoder.orderQty.appendTo(new StringBuilder()).toString());
        assertEquals('2', encoder.ordType);
        assertEquals("101.25", encoder.price.appendTo(new StringBuilder()).toString());
    }
}
