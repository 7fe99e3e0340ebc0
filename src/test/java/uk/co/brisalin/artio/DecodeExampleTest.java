/*
 * Runs the DecodeExample program on one Heartbeat message and checks its console output: the
 * decoded fields as JSON, then a line saying the message is valid.
 */
package uk.co.brisalin.artio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DecodeExampleTest
{
    @Test
    void printsTheDecodedMessageAndThatItIsValid() throws ReflectiveOperationException
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is redirected into a byte buffer so the text that main prints can be
        // checked afterwards.
        System.setOut(new PrintStream(printed));
        try
        {
            DecodeExample.main(new String[] {"decoder.HeartbeatDecoder", FixMessages.message("0", "112=PING|")});
        }
        finally
        {
            // Restored in finally so that later tests print to the real console even when main
            // throws.
            System.setOut(out);
        }
        final String text = printed.toString();
        assertTrue(text.contains("\"MessageName\": \"Heartbeat\""), text);
        assertTrue(text.contains("\"TestReqID\": \"PING\""), text);
        // The closing brace of the JSON must be followed directly by the validity line and nothing
        // more.
        assertTrue(text.endsWith("}\nvalid\n"), text);
    }
}
