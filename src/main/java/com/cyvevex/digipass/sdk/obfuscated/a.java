/*
 * Turns activation material into a token's first dynamic vector. The offline entry unhexes a given
 * static vector and uses the ERC; the online entry parses an XFAD for the serial number and static
 * vector and uses the nonce; both then run activate. activate validates its inputs in a fixed
 * order and checks the new password or key against the static vector's rules before decrypting
 * anything. It then decrypts the seed under a SHA-256 key made from the serial number, the
 * activation password and the ERC or nonce, protects the seed in a new dynamic vector and wipes
 * the clear copy.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Offline and online activation.
 */
public final class a {

    private a() {
    }

    /** Offline activation: the activation code carries the seed under a key from serial number, activation password and ERC. */
    public static ActivationResponse a(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, boolean dpPlus, String platformFingerprint, byte[] dynamicVector) {
        return activate(q.unhex(staticVector), serialNumber, activationCode, activationPassword, erc, password, passwordAsStringLength, encryptionKey, useKey, dpPlus, platformFingerprint);
    }

    /** Online activation: the XFAD gives serial number and static vector, the XERC the seed under the nonce. */
    public static ActivationResponse a(String xfad, String xerc, CharSequence activationPassword, String nonce, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, boolean dpPlus, String platformFingerprint, byte[] dynamicVector) {
        final Xfad parsed = Xfad.parse(xfad);
        if (parsed == null) {
            return new ActivationResponse(j.XFAD_INVALID, null);
        }
        return activate(parsed.staticVector, parsed.serialNumber, xerc, activationPassword, nonce, password, passwordAsStringLength, encryptionKey, useKey, dpPlus, platformFingerprint);
    }

    private static ActivationResponse activate(byte[] sv, String serialNumber, String encryptedSeed, CharSequence activationPassword, String ercOrNonce, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, boolean dpPlus, String platformFingerprint) {
        if (!q.isStaticVector(sv)) {
            return new ActivationResponse(j.STATIC_VECTOR_INVALID, null);
        }
        if (serialNumber == null || serialNumber.isEmpty()) {
            return new ActivationResponse(j.SERIAL_NUMBER_INVALID, null);
        }
        // A null, odd-length or non-hex seed text is rejected before any key work.
        final byte[] sealed = q.unhex(encryptedSeed);
        if (sealed == null) {
            return new ActivationResponse(j.ACTIVATION_CODE_INVALID, null);
        }
        // A password or key that breaks the rules fails here, before the seed is ever decrypted.
        final int check = q.checkSecret(sv, password, passwordAsStringLength, encryptionKey, useKey);
        if (check != 0) {
            return new ActivationResponse(check, null);
        }
        // A wrong activation password, ERC or nonce gives a different key, so GCM authentication
        // fails and decrypt returns null.
        final byte[] seed = q.decrypt(q.activationKey(serialNumber, activationPassword, ercOrNonce), sealed);
        if (seed == null) {
            return new ActivationResponse(j.ACTIVATION_CHECK_FAILED, null);
        }
        final q.DynamicVector dv = new q.DynamicVector();
        dv.serialNumber = serialNumber;
        dv.dpPlus = dpPlus;
        // Enables every application the static vector declares: with 3 applications, (1 << 3) - 1
        // = 7, which sets bits 0 to 2.
        dv.applications = (1 << sv[q.SV_APPS]) - 1;
        // A key token is protected by the encryption key alone; any other token by the password
        // together with the fingerprint.
        q.protect(dv, seed, useKey ? encryptionKey : password, useKey, platformFingerprint);
        q.g(seed);
        return new ActivationResponse(0, dv.bytes());
    }

    /** An XFAD: hex of the serial number's length, the serial number and the static vector. */
    static final class Xfad {
        final String serialNumber;
        final byte[] staticVector;

        private Xfad(String serialNumber, byte[] staticVector) {
            this.serialNumber = serialNumber;
            this.staticVector = staticVector;
        }

        static Xfad parse(String xfad) {
            final byte[] bytes = q.unhex(xfad);
            // The length must match exactly: one length byte, that many serial bytes, then the
            // 7-byte static vector. A 10-byte serial needs 1 + 10 + 7 = 18 bytes.
            if (bytes == null || bytes.length < 1 || bytes.length != 1 + (bytes[0] & 0xff) + q.SV_LENGTH) {
                return null;
            }
            final byte[] sv = Arrays.copyOfRange(bytes, bytes.length - q.SV_LENGTH, bytes.length);
            // The serial number is read as UTF-8 from the bytes after the length byte, and the
            // trailing static vector must pass the same format check as any other.
            return q.isStaticVector(sv) ? new Xfad(new String(bytes, 1, bytes[0] & 0xff, StandardCharsets.UTF_8), sv) : null;
        }
    }
}
