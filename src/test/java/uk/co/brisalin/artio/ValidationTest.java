/*
 * Decodes hand-built FIX strings and checks how validation reports each failure: a missing,
 * malformed or duplicated field, a number that does not parse, or a raw-data length past the
 * message end. The shared assertRejected helper runs validate and then reads the reason code and
 * tag. The accessor tests show that reading an absent optional field throws rather than returning
 * a default.
 */
package uk.co.brisalin.artio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;

import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.builder.CommonDecoderImpl;
import uk.co.brisalin.artio.builder.Decoder;
import uk.co.brisalin.artio.decoder.HeartbeatDecoder;
import uk.co.brisalin.artio.decoder.NewOrderSingleDecoder;
import uk.co.brisalin.artio.decoder_flyweight.LogonDecoder;

class ValidationTest
{
    /**
     * Has no 38= field, which the absent-field test relies on; other tests edit it with replace,
     * so the substrings they target must stay in it.
     */
    static final String ORDER_BODY = "11=ORD1|55=VOD.L|54=1|60=20261212-12:00:01.000|40=2|44=10|";

    @Test
    void reportsMissingRequiredFields()
    {
        assertRejected(1, 11, decode(new NewOrderSingleDecoder(), message("D", ORDER_BODY.replace("11=ORD1|", ""))));
        // These raw strings are not built by message(); the first leaves out 49=SENDER and the
        // second leaves out the trailing 10= field.
        assertRejected(
            1,
            49,
            decode(new HeartbeatDecoder(), "8=FIX.4.4|9=49|35=0|56=TARGET|34=2|52=20261212-12:00:00.000|10=000|"));
        assertRejected(
            1,
            10,
            decode(new HeartbeatDecoder(), "8=FIX.4.4|9=49|35=0|49=SENDER|56=TARGET|34=2|52=20261212-12:00:00.000|"));
    }

    @Test
    void reportsMalformedFields()
    {
        assertRejected(13, 112, decode(new HeartbeatDecoder(), message("0", "112=A|112=B|")));
        assertRejected(4, 112, decode(new HeartbeatDecoder(), message("0", "112=|")));
        assertRejected(0, 0, decode(new HeartbeatDecoder(), message("0", "0=A|")));
        // Cutting the final character drops the closing delimiter, so no tag can be blamed and -1
        // is expected.
        final String withoutLastSoh = message("0", "112=PING|");
        assertRejected(5, -1, decode(new HeartbeatDecoder(), withoutLastSoh.substring(0, withoutLastSoh.length() - 1)));
    }

    @Test
    void reportsNumbersThatDoNotParse()
    {
        assertRejected(6, 44, decode(new NewOrderSingleDecoder(), message("D", ORDER_BODY.replace("44=10", "44=1.2.3"))));
        assertRejected(
            6,
            924,
            decode(new uk.co.brisalin.artio.other.decoder.UserRequestDecoder(), message("BE", "923=R|924=X|553=user|")));

        // 108=3O has a letter O, not a zero, so the accessor yields Integer.MIN_VALUE while
        // validation still reports tag 108.
        final var logon = decode(new LogonDecoder(), message("A", "98=0|108=3O|"));
        assertEquals(Integer.MIN_VALUE, logon.heartBtInt());
        assertRejected(6, 108, logon);
    }

    @Test
    void reportsRawDataLongerThanTheMessage()
    {
        // 95=99 declares a length far beyond the three bytes in 96=abc, so no raw data is exposed.
        final LogonDecoder logon = decode(new LogonDecoder(), message("A", "98=0|108=30|95=99|96=abc|"));
        assertFalse(logon.hasRawData());
        assertRejected(5, 95, logon);
    }

    @Test
    void throwsForAnAbsentOptionalField()
    {
        final HeartbeatDecoder heartbeat = decode(new HeartbeatDecoder(), message("0", ""));
        assertThrows(IllegalArgumentException.class, heartbeat::testReqID);
        final var order = decode(
            new uk.co.brisalin.artio.decoder_flyweight.NewOrderSingleDecoder(), message("D", ORDER_BODY));
        assertThrows(IllegalArgumentException.class, order::orderQty);
    }

    static void assertRejected(final int reason, final int tag, final Decoder decoder)
    {
        // validate runs before the reason and tag are read, since they describe its outcome; the
        // casts mean any decoder passed in must be a CommonDecoderImpl.
        assertFalse(decoder.validate());
        assertEquals(reason, ((CommonDecoderImpl)decoder).rejectReason());
        assertEquals(tag, ((CommonDecoderImpl)decoder).invalidTagId());
    }
}
