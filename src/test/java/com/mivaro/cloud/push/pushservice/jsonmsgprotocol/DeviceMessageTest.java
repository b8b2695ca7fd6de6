/*
 * Tests the wire messages' JSON: each type must encode to fixed text and decode back to its own
 * class. Malformed input must throw ProtocolException.
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DeviceMessageTest {

    /**
     * Decoding and then encoding must give identical text, so key order is part of the format.
     */
    private static void assertDecodesBack(String text, Class<? extends DeviceMessage> type) {
        DeviceMessage message = DeviceMessage.decode(text);
        assertEquals(type, message.getClass());
        assertEquals(text, message.encode());
    }

    @Test
    public void eachTypeEncodesAndDecodesBack() {
        HandshakeRequest handshake = new HandshakeRequest();
        handshake.setDevice("dev1");
        handshake.setToken("tok");
        handshake.setHbInterval(240);
        // Keys come out in the order D, TK, HBI, T, with the type tag last.
        assertEquals("{\"D\":\"dev1\",\"TK\":\"tok\",\"HBI\":240,\"T\":\"HS\"}", handshake.encode());
        assertDecodesBack(handshake.encode(), HandshakeRequest.class);

        assertDecodesBack("{\"R\":41,\"T\":\"HSR\"}", HandshakeResponse.class);
        assertEquals("{\"T\":\"HB\"}", new HeartbeatRequest().encode());
        assertDecodesBack("{\"T\":\"HB\"}", HeartbeatRequest.class);
        assertDecodesBack("{\"T\":\"HBR\"}", HeartbeatResponse.class);
        assertDecodesBack("{\"APP\":\"a1\",\"ID\":\"7\",\"PKG\":\"p\",\"UI\":\"u\",\"BD\":\"hi\",\"PT\":\"N\",\"T\":\"P\"}",
                ServerPush.class);
        assertDecodesBack("{\"D\":\"dev1\",\"UI\":\"\",\"ID\":\"7\",\"R\":\"PR\",\"T\":\"PR\"}", PushResponse.class);
    }

    @Test
    public void missingKeyUnknownTypeAndNonJsonAreProtocolErrors() {
        // A missing R, a missing T, an unknown T and text that is not JSON each throw.
        assertThrows(ProtocolException.class, () -> DeviceMessage.decode("{\"T\":\"HSR\"}"));
        assertThrows(ProtocolException.class, () -> DeviceMessage.decode("{\"R\":20}"));
        assertThrows(ProtocolException.class, () -> DeviceMessage.decode("{\"T\":\"XX\"}"));
        assertThrows(ProtocolException.class, () -> DeviceMessage.decode("not json"));
    }
}
