/*
 * Reads and writes the hex wire format of secure channel messages. Parsing unhexes the text,
 * checks the header, and splits out the serial number, the nonce and the body, keeping the raw
 * text as well. Building writes the same layout with a fresh random nonce, so a built message
 * parses back to its own fields.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Secure channel message format: hex of version, type, protection, serial number (length first),
 * an 8-byte nonce and the body.
 */
public final class n {

    private static final byte VERSION = 1;

    private n() {
    }

    /** Parses a secure channel message. */
    public static SecureChannelParseResponse a(String message) {
        if (message == null) {
            return new SecureChannelParseResponse(j.MESSAGE_NULL, null);
        }
        final byte[] bytes = q.unhex(message);
        // Version must be 1, type 1 to 4 and protection 0 or 1. A 10-byte serial needs at least 4
        // + 10 + 8 = 22 bytes, and the body may be empty.
        if (bytes == null || bytes.length < 4 || bytes.length < 4 + bytes[3] + 8 || bytes[3] < 1 || bytes[0] != VERSION
                || bytes[1] < SecureChannelMessage.TYPE_LICENSE || bytes[1] > SecureChannelMessage.TYPE_INFORMATION
                || bytes[2] < SecureChannelMessage.PROTECTION_CLEAR || bytes[2] > SecureChannelMessage.PROTECTION_ENCRYPTED) {
            return new SecureChannelParseResponse(j.MESSAGE_INVALID, null);
        }
        // The nonce starts after the 4 header bytes and the serial number.
        final int nonce = 4 + bytes[3];
        // The nonce and body are re-hexed in upper case, whatever case the input used.
        return new SecureChannelParseResponse(0, new SecureChannelMessage(message, bytes[1], bytes[2],
                new String(bytes, 4, bytes[3], StandardCharsets.UTF_8),
                q.hex(Arrays.copyOfRange(bytes, nonce, nonce + 8)),
                q.hex(Arrays.copyOfRange(bytes, nonce + 8, bytes.length))));
    }

    /** Builds a secure channel message with a new nonce. */
    public static String build(byte messageType, byte protectionType, String serialNumber, byte[] body) {
        final byte[] serial = serialNumber.getBytes(StandardCharsets.UTF_8);
        final byte[] out = new byte[4 + serial.length + 8 + body.length];
        out[0] = VERSION;
        out[1] = messageType;
        out[2] = protectionType;
        // The length is written first, where parsing reads it.
        out[3] = (byte) serial.length;
        System.arraycopy(serial, 0, out, 4, serial.length);
        // Each message gets 8 new random bytes as its nonce.
        System.arraycopy(q.random(8), 0, out, 4 + serial.length, 8);
        // Offset 12 is the 4 header bytes plus the 8-byte nonce.
        System.arraycopy(body, 0, out, 12 + serial.length, body.length);
        return q.hex(out);
    }
}
