package uk.co.brisalin.artio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.brisalin.artio.FixMessages.decode;
import static uk.co.brisalin.artio.FixMessages.message;

import java.util.List;
import java.util.function.Consumer;

import org.agrona.AsciiSequenceView;
import org.junit.jupiter.api.Test;

import uk.co.brisalin.artio.builder.Decoder;
import uk.co.brisalin.artio.decoder.AbstractLogoutDecoder;
import uk.co.brisalin.artio.decoder.AbstractResendRequestDecoder;
import uk.co.brisalin.artio.decoder.AbstractSequenceResetDecoder;
import uk.co.brisalin.artio.fields.DecimalFloat;

class DecodeTest
{
    @Test
    void decodesHeartbeatAndTestRequest()
    {
        final String heartbeat = message("0", "112=PING|");
        final String testRequest = message("1", "112=PING|");

        final var copying = decode(new uk.co.brisalin.artio.decoder.HeartbeatDecoder(), heartbeat);
        assertText("PING", copying.testReqID(), copying.testReqIDLength(), copying.testReqIDAsString(), copying::testReqID);
        assertTrue(copying.validate());
        final var flyweight = decode(new uk.co.brisalin.artio.decoder_flyweight.HeartbeatDecoder(), heartbeat);
        assertText(
            "PING", flyweight.testReqID(), flyweight.testReqIDLength(), flyweight.testReqIDAsString(), flyweight::testReqID);
        assertTrue(flyweight.validate());
        final var other = decode(new uk.co.brisalin.artio.other.decoder.HeartbeatDecoder(), heartbeat);
        assertText("PING", other.testReqID(), other.testReqIDLength(), other.testReqIDAsString(), other::testReqID);
        assertTrue(other.validate());
        final var otherFlyweight = decode(new uk.co.brisalin.artio.other.decoder_flyweight.HeartbeatDecoder(), heartbeat);
        assertText(
            "PING",
            otherFlyweight.testReqID(),
            otherFlyweight.testReqIDLength(),
            otherFlyweight.testReqIDAsString(),
            otherFlyweight::testReqID);
        assertTrue(otherFlyweight.validate());

        final String empty = message("0", "");
        assertFalse(decode(new uk.co.brisalin.artio.decoder.HeartbeatDecoder(), empty).hasTestReqID());
        assertFalse(decode(new uk.co.brisalin.artio.decoder_flyweight.HeartbeatDecoder(), empty).hasTestReqID());
        assertFalse(decode(new uk.co.brisalin.artio.other.decoder.HeartbeatDecoder(), empty).hasTestReqID());
        assertFalse(decode(new uk.co.brisalin.artio.other.decoder_flyweight.HeartbeatDecoder(), empty).hasTestReqID());

        final var request = decode(new uk.co.brisalin.artio.other.decoder.TestRequestDecoder(), testRequest);
        assertText("PING", request.testReqID(), request.testReqIDLength(), request.testReqIDAsString(), request::testReqID);
        assertTrue(request.validate());
        final var flyweightRequest = decode(new uk.co.brisalin.artio.other.decoder_flyweight.TestRequestDecoder(), testRequest);
        assertText(
            "PING",
            flyweightRequest.testReqID(),
            flyweightRequest.testReqIDLength(),
            flyweightRequest.testReqIDAsString(),
            flyweightRequest::testReqID);
        assertTrue(flyweightRequest.validate());
    }

    @Test
    void decodesLogout()
    {
        for (final Decoder decoder : List.of(
            new uk.co.brisalin.artio.decoder.LogoutDecoder(),
            new uk.co.brisalin.artio.decoder_flyweight.LogoutDecoder(),
            new uk.co.brisalin.artio.other.decoder.LogoutDecoder(),
            new uk.co.brisalin.artio.other.decoder_flyweight.LogoutDecoder()))
        {
            final AbstractLogoutDecoder logout = (AbstractLogoutDecoder)decode(decoder, message("5", "58=Bye now|"));
            assertText("Bye now", logout.text(), logout.textLength(), logout.textAsString(), logout::text);
            assertTrue(decoder.validate());

            decoder.reset();
            decode(decoder, message("5", ""));
            assertFalse(logout.hasText(), decoder.getClass().getName());
            assertTrue(decoder.validate());
        }
    }

    @Test
    void decodesLogon()
    {
        final var logon = decode(
            new uk.co.brisalin.artio.decoder_flyweight.LogonDecoder(),
            message("A", "98=0|108=30|95=5|96=ab|cd|141=Y|789=7|383=4096|464=N|553=user|554=secret|35002=3|35003=1000|"));

        assertTrue(logon.validate());
        assertEquals(0, logon.encryptMethod());
        assertEquals(EncryptMethod.NONE_OTHER, logon.encryptMethodAsEnum());
        assertEquals(30, logon.heartBtInt());
        assertEquals(5, logon.rawDataLength());
        assertEquals("ab\u0001cd", new String(logon.rawData(), 0, logon.rawDataLength()));
        assertTrue(logon.resetSeqNumFlag());
        assertEquals(7, logon.nextExpectedMsgSeqNum());
        assertEquals(4096, logon.maxMessageSize());
        assertFalse(logon.testMessageIndicator());
        assertText("user", logon.username(), logon.usernameLength(), logon.usernameAsString(), logon::username);
        assertText("secret", logon.password(), logon.passwordLength(), logon.passwordAsString(), logon::password);
        assertEquals(CancelOnDisconnectType.CANCEL_ON_DISCONNECT_OR_LOGOUT, logon.cancelOnDisconnectTypeAsEnum());
        assertEquals(1000, logon.cODTimeoutWindow());

        final var plain = decode(new uk.co.brisalin.artio.decoder_flyweight.LogonDecoder(), message("A", "98=0|108=30|"));
        assertTrue(plain.validate());
        assertEquals(CancelOnDisconnectType.NULL_VAL, plain.cancelOnDisconnectTypeAsEnum());
        assertFalse(plain.hasRawData());
    }

    @Test
    void decodesResendRequestAndSequenceReset()
    {
        for (final Decoder decoder : List.of(
            new uk.co.brisalin.artio.decoder_flyweight.ResendRequestDecoder(),
            new uk.co.brisalin.artio.other.decoder_flyweight.ResendRequestDecoder()))
        {
            final AbstractResendRequestDecoder resend = (AbstractResendRequestDecoder)decode(decoder, message("2", "7=3|16=9|"));
            assertTrue(decoder.validate());
            assertEquals(3, resend.beginSeqNo());
            assertEquals(9, resend.endSeqNo());
        }
        for (final Decoder decoder : List.of(
            new uk.co.brisalin.artio.decoder_flyweight.SequenceResetDecoder(),
            new uk.co.brisalin.artio.other.decoder_flyweight.SequenceResetDecoder()))
        {
            final AbstractSequenceResetDecoder reset = (AbstractSequenceResetDecoder)decode(decoder, message("4", "123=Y|36=12|"));
            assertTrue(decoder.validate());
            assertTrue(reset.hasGapFillFlag());
            assertTrue(reset.gapFillFlag());
            assertEquals(12, reset.newSeqNo());
        }
    }

    @Test
    void decodesNewOrderSingle()
    {
        final String order = message(
            "D", "11=ORD1|55=VOD.L|54=1|60=20261212-12:00:01.000|38=100|40=2|44=-12.50|");

        final var copying = decode(new uk.co.brisalin.artio.decoder.NewOrderSingleDecoder(), order);
        assertTrue(copying.validate());
        assertOrder(
            copying.clOrdIDAsString(), copying.symbolAsString(), copying.side(), copying.sideAsEnum(),
            copying.transactTimeAsString(), copying.orderQty(), copying.ordType(), copying.ordTypeAsEnum(), copying.price());
        final var flyweight = decode(new uk.co.brisalin.artio.decoder_flyweight.NewOrderSingleDecoder(), order);
        assertTrue(flyweight.validate());
        assertOrder(
            flyweight.clOrdIDAsString(), flyweight.symbolAsString(), flyweight.side(), flyweight.sideAsEnum(),
            flyweight.transactTimeAsString(), flyweight.orderQty(), flyweight.ordType(), flyweight.ordTypeAsEnum(),
            flyweight.price());
        final var other = decode(new uk.co.brisalin.artio.other.decoder.NewOrderSingleDecoder(), order);
        assertTrue(other.validate());
        assertOrder(
            other.clOrdIDAsString(), other.symbolAsString(), other.side(), other.sideAsEnum(),
            other.transactTimeAsString(), other.orderQty(), other.ordType(), other.ordTypeAsEnum(), other.price());
        final var otherFlyweight = decode(new uk.co.brisalin.artio.other.decoder_flyweight.NewOrderSingleDecoder(), order);
        assertTrue(otherFlyweight.validate());
        assertOrder(
            otherFlyweight.clOrdIDAsString(), otherFlyweight.symbolAsString(), otherFlyweight.side(),
            otherFlyweight.sideAsEnum(), otherFlyweight.transactTimeAsString(), otherFlyweight.orderQty(),
            otherFlyweight.ordType(), otherFlyweight.ordTypeAsEnum(), otherFlyweight.price());
    }

    @Test
    void decodesExecutionReport()
    {
        final String report = message("8", "37=O1|17=E1|150=F|39=2|55=VOD.L|54=2|60=20261212-12:00:01.000|");

        final var copying = decode(new uk.co.brisalin.artio.decoder.ExecutionReportDecoder(), report);
        assertTrue(copying.validate());
        assertReport(
            copying.orderIDAsString(), copying.execIDAsString(), copying.execType(), copying.execTypeAsEnum(),
            copying.ordStatus(), copying.ordStatusAsEnum(), copying.symbolAsString(), copying.side(), copying.sideAsEnum());
        assertEquals("20261212-12:00:01.000", copying.transactTimeAsString());
        final var flyweight = decode(new uk.co.brisalin.artio.decoder_flyweight.ExecutionReportDecoder(), report);
        assertTrue(flyweight.validate());
        assertReport(
            flyweight.orderIDAsString(), flyweight.execIDAsString(), flyweight.execType(), flyweight.execTypeAsEnum(),
            flyweight.ordStatus(), flyweight.ordStatusAsEnum(), flyweight.symbolAsString(), flyweight.side(),
            flyweight.sideAsEnum());
        assertEquals("20261212-12:00:01.000", flyweight.transactTimeAsString());

        final String otherReport = message("8", "37=O1|17=E1|150=F|39=2|55=VOD.L|54=2|");
        final var other = decode(new uk.co.brisalin.artio.other.decoder.ExecutionReportDecoder(), otherReport);
        assertTrue(other.validate());
        assertReport(
            other.orderIDAsString(), other.execIDAsString(), other.execType(), other.execTypeAsEnum(),
            other.ordStatus(), other.ordStatusAsEnum(), other.symbolAsString(), other.side(), other.sideAsEnum());
        final var otherFlyweight = decode(new uk.co.brisalin.artio.other.decoder_flyweight.ExecutionReportDecoder(), otherReport);
        assertTrue(otherFlyweight.validate());
        assertReport(
            otherFlyweight.orderIDAsString(), otherFlyweight.execIDAsString(), otherFlyweight.execType(),
            otherFlyweight.execTypeAsEnum(), otherFlyweight.ordStatus(), otherFlyweight.ordStatusAsEnum(),
            otherFlyweight.symbolAsString(), otherFlyweight.side(), otherFlyweight.sideAsEnum());
    }

    @Test
    void decodesUserRequestAndExampleMessage()
    {
        final var user = decode(
            new uk.co.brisalin.artio.other.decoder.UserRequestDecoder(),
            message("BE", "923=REQ1|924=3|553=user|554=old|925=new|"));
        assertTrue(user.validate());
        assertEquals("REQ1", user.userRequestIDAsString());
        assertEquals(3, user.userRequestType());
        assertEquals(uk.co.brisalin.artio.other.UserRequestType.CHANGE_PASSWORD_FOR_USER, user.userRequestTypeAsEnum());
        assertEquals("user", user.usernameAsString());
        assertText("old", user.password(), user.passwordLength(), user.passwordAsString(), user::password);
        assertText("new", user.newPassword(), user.newPasswordLength(), user.newPasswordAsString(), user::newPassword);

        final var example = decode(
            new uk.co.brisalin.artio.other.decoder_flyweight.ExampleMessageDecoder(), message("B", "58=hello|"));
        assertTrue(example.validate());
        assertText("hello", example.text(), example.textLength(), example.textAsString(), example::text);
    }

    private static void assertText(
        final String expected,
        final char[] chars,
        final int length,
        final String string,
        final Consumer<AsciiSequenceView> view)
    {
        assertEquals(expected, new String(chars, 0, length));
        assertEquals(expected, string);
        final AsciiSequenceView sequence = new AsciiSequenceView();
        view.accept(sequence);
        assertEquals(expected, sequence.toString());
    }

    private static void assertOrder(
        final String clOrdID,
        final String symbol,
        final char side,
        final Enum<?> sideAsEnum,
        final String transactTime,
        final DecimalFloat orderQty,
        final char ordType,
        final Enum<?> ordTypeAsEnum,
        final DecimalFloat price)
    {
        assertEquals("ORD1", clOrdID);
        assertEquals("VOD.L", symbol);
        assertEquals('1', side);
        assertEquals("BUY", sideAsEnum.name());
        assertEquals("20261212-12:00:01.000", transactTime);
        assertEquals("100", orderQty.appendTo(new StringBuilder()).toString());
        assertEquals('2', ordType);
        assertEquals("LIMIT", ordTypeAsEnum.name());
        assertEquals("-12.50", price.appendTo(new StringBuilder()).toString());
    }

    private static void assertReport(
        final String orderID,
        final String execID,
        final char execType,
        final Enum<?> execTypeAsEnum,
        final char ordStatus,
        final Enum<?> ordStatusAsEnum,
        final String symbol,
        final char side,
        final Enum<?> sideAsEnum)
    {
        assertEquals("O1", orderID);
        assertEquals("E1", execID);
        assertEquals('F', execType);
        assertEquals("TRADE", execTypeAsEnum.name());
        assertEquals('2', ordStatus);
        assertEquals("FILLED", ordStatusAsEnum.name());
        assertEquals("VOD.L", symbol);
        assertEquals('2', side);
        assertEquals("SELL", sideAsEnum.name());
    }
}
