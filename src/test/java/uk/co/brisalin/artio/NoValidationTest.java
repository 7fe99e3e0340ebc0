/*
 * Decodes a UserRequest whose UserRequestType holds a non-number, with codec validation off, and
 * expects the decoder to throw rather than record the field as invalid.
 */
package uk.co.brisalin.artio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;

import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.other.decoder.UserRequestDecoder;

/**
 * Runs in its own surefire execution, with codec validation off.
 */
class NoValidationTest
{
    @Test
    void throwsForANumberThatDoesNotParse()
    {
        // The value X for tag 924 cannot parse as an integer; the message names the tag.
        final IllegalArgumentException error = assertThrows(
            IllegalArgumentException.class,
            () -> decode(new UserRequestDecoder(), message("BE", "923=R|924=X|553=user|")));
        assertEquals("Invalid value for tag 924", error.getMessage());
    }
}
