package com.cyvevex.orchestration.client.obfuscated;

import com.cyvevex.digipass.sdk.obfuscated.q;

import java.nio.charset.StandardCharsets;

/**
 * Hashing for identifiers.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** SHA-256 of the text, as hex. */
    public static String hash(String text) {
        return q.hex(q.sha256(text.getBytes(StandardCharsets.UTF_8)));
    }
}
