/*
 * Checks the JSON text that a NewOrderSingle decoder gives, and that one decoder, after reset,
 * decodes later messages without keeping fields from earlier ones.
 */
package uk.co.brisalin.artio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;
import static uk.co.brisalin.artio.ValidationTest.ORDER_BODY;

import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.decoder.NewOrderSingleDecoder;

class PrintAndReuseTest
{
    @Test
    void printsTheMessageWithItsHeader()
    {
        final String order = message("D", "11=ORD1|55=VOD.L|54=1|60=20261212-12:00:01.000|38=100|40=2|44=101.25|");

        // BodyLength 124 is what message() counts after the 9= field: 5 for the MsgType field, 50
        // for the rest of the header and 69 for this body.
        assertEquals(
            "{\n" +
            "  \"MessageName\": \"NewOrderSingle\",\n" +
            "  \"header\": {\n" +
            "    \"MessageName\": \"Header\",\n" +
            "    \"BeginString\": \"FIX.4.4\",\n" +
            "    \"BodyLength\": \"124\",\n" +
            "    \"MsgType\": \"D\",\n" +
            "    \"SenderCompID\": \"SENDER\",\n" +
            "    \"TargetCompID\": \"TARGET\",\n" +
            "    \"MsgSeqNum\": \"2\",\n" +
            "    \"SendingTime\": \"20261212-12:00:00.000\",\n" +
            "  }\n" +
            "  \"ClOrdID\": \"ORD1\",\n" +
            "  \"Symbol\": \"VOD.L\",\n" +
            "  \"Side\": \"1\",\n" +
            "  \"TransactTime\": \"20261212-12:00:01.000\",\n" +
            "  \"OrderQty\": \"100\",\n" +
            "  \"OrdType\": \"2\",\n" +
            "  \"Price\": \"101.25\",\n" +
            "}",
            decode(new NewOrderSingleDecoder(), order).toString());
    }

    @Test
    void decodesAnotherMessageAfterReset()
    {
        final NewOrderSingleDecoder decoder = decode(
            new NewOrderSingleDecoder(), message("D", "11=LONGER-ORDER-ID|55=VOD.L|54=1|60=20261212-12:00:01.000|38=100|40=2|"));
        // The first message fails validation; the decoder is reused anyway to show that reset
        // makes it ready for the next message.
        assertFalse(decoder.validate());

        decoder.reset();
        decode(decoder, message("D", "11=O2|55=BP.L|54=2|60=20261212-12:00:02.000|40=1|44=5|"));

        assertTrue(decoder.validate());
        // ClOrdID is now shorter than the earlier one, so this also checks that no trailing
        // characters of the longer value remain.
        assertEquals("O2", decoder.clOrdIDAsString());
        assertEquals("BP.L", decoder.symbolAsString());
        assertEquals(Side.SELL, decoder.sideAsEnum());
        assertEquals(OrdType.MARKET, decoder.ordTypeAsEnum());
        // The second message has no OrderQty, so this shows that reset cleared the OrderQty of the
        // first message.
        assertFalse(decoder.hasOrderQty());

        final String order = message("D", "11=O3|55=BP.L|54=2|40=1|44=5|");
        // Cuts the message just before the CheckSum field, so it has neither a TransactTime nor a
        // trailer.
        final String withoutTransactTime = order.substring(0, order.indexOf("10="));
        decoder.reset();
        decode(decoder, withoutTransactTime);
        // A missing field reads as an empty string, and toString prints it as an empty value
        // rather than omitting it.
        assertEquals("", decoder.transactTimeAsString());
        assertTrue(decoder.toString().contains("\"TransactTime\": \"\","));
        assertEquals("", decoder.trailer().checkSumAsString());

        // The flyweight decoder is first filled with a full order so that reset, not a fresh
        // object, must clear its TransactTime and CheckSum.
        final uk.co.brisalin.artio.decoder_flyweight.NewOrderSingleDecoder flyweight = decode(
            new uk.co.brisalin.artio.decoder_flyweight.NewOrderSingleDecoder(), message("D", ORDER_BODY));
        flyweight.reset();
        decode(flyweight, withoutTransactTime);
        assertEquals("", flyweight.transactTimeAsString());
        assertTrue(flyweight.toString().contains("\"TransactTime\": \"\","));
        assertEquals("", flyweight.trailer().checkSumAsString());
    }
}
