/*
 * Checks that the codecs reject a NewOrderSingle carrying a field or enum value the decoder does
 * not define, asserting the reason code and the tag reported after validation.
 */
package uk.co.brisalin.artio;

import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;
import static uk.co.brisalin.artio.ValidationTest.ORDER_BODY;
import static uk.co.brisalin.artio.ValidationTest.assertRejected;

import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.decoder.NewOrderSingleDecoder;

/**
 * Runs in its own surefire execution, with unknown fields and unknown enum values rejected.
 */
class StrictCodecsTest
{
    @Test
    void rejectsUnknownFields()
    {
        // Both appended fields sit outside the order body, yet they are reported with different
        // reasons: 2 for tag 58 and 0 for tag 5000.
        assertRejected(2, 58, decode(new NewOrderSingleDecoder(), message("D", ORDER_BODY + "58=hi|")));
        assertRejected(0, 5000, decode(new NewOrderSingleDecoder(), message("D", ORDER_BODY + "5000=hi|")));
    }

    @Test
    void rejectsUnknownEnumValues()
    {
        // Only the value of tag 54 changes, from 1 to Z, so the tag itself stays known.
        assertRejected(5, 54, decode(new NewOrderSingleDecoder(), message("D", ORDER_BODY.replace("54=1", "54=Z"))));
    }
}
