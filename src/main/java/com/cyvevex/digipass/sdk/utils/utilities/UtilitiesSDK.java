/*
 * Wraps password checking, hashing and raw block encryption behind numeric selectors and integer
 * return codes. hash and crypt map a 1-based mechanism or mode onto the name tables, check the
 * inputs in a fixed order, and return the first failing code, or 0 with the output. encrypt and
 * decrypt differ only in the direction they pass to crypt. Library exceptions become return codes,
 * so no call throws GeneralSecurityException.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import com.cyvevex.digipass.sdk.obfuscated.q;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password strength, hashing and symmetric encryption helpers.
 */
public final class UtilitiesSDK {

    /**
     * Each table is indexed by selector minus one, so selector 1 picks the first entry; the range
     * checks compare against the table length.
     */
    private static final String[] HASHES = {"MD5", "SHA-1", "SHA-256"};
    private static final String[] CIPHERS = {"DES", "DESede", "AES"};
    private static final String[] MODES = {"ECB", "CBC", "CTR"};

    private UtilitiesSDK() {
    }

    /** Whether a password is weak, by the engine's rule. */
    public static boolean isPasswordWeak(CharSequence password) {
        // A null password reaches q.b as a null array with length 0; otherwise the length passed
        // is the char count, which can differ from the byte count of the platform encoding for
        // non-ASCII text.
        final byte[] bytes = password == null ? null : password.toString().getBytes();
        final boolean weak = q.b(bytes, password == null ? 0 : password.length());
        q.g(bytes);
        return weak;
    }

    /** Hash with mechanism 1 MD5, 2 SHA-1 or 3 SHA-256. */
    public static UtilitiesSDKCryptoResponse hash(byte mechanism, byte[] dataIn) {
        // Mechanism 0 or 4 returns -4201; only after that is a null input reported as -4205, so a
        // bad mechanism wins when both are wrong.
        if (mechanism < 1 || mechanism > HASHES.length) {
            return new UtilitiesSDKCryptoResponse(-4201, null);
        }
        if (dataIn == null) {
            return new UtilitiesSDKCryptoResponse(-4205, null);
        }
        try {
            return new UtilitiesSDKCryptoResponse(0, MessageDigest.getInstance(HASHES[mechanism - 1]).digest(dataIn));
        } catch (GeneralSecurityException e) {
            return new UtilitiesSDKCryptoResponse(-4201, null);
        }
    }

    public static UtilitiesSDKCryptoResponse encrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
        return crypt(Cipher.ENCRYPT_MODE, mechanism, mode, key, initialVector, dataIn);
    }

    public static UtilitiesSDKCryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
        return crypt(Cipher.DECRYPT_MODE, mechanism, mode, key, initialVector, dataIn);
    }

    /** Cipher 1 DES, 2 3DES, 3 AES; mode 1 ECB, 2 CBC, 3 CTR; no padding. */
    private static UtilitiesSDKCryptoResponse crypt(int direction, byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn) {
        if (mechanism < 1 || mechanism > CIPHERS.length) {
            return new UtilitiesSDKCryptoResponse(-4201, null);
        }
        if (mode < 1 || mode > MODES.length) {
            return new UtilitiesSDKCryptoResponse(-4202, null);
        }
        if (key == null) {
            return new UtilitiesSDKCryptoResponse(-4203, null);
        }
        // DES needs 8 bytes, 3DES 16 or 24, and AES 16, 24 or 32; a 20-byte AES key returns -4204.
        final boolean keyLengthOk = mechanism == 1 ? key.length == 8
                : mechanism == 2 ? key.length == 16 || key.length == 24
                : key.length == 16 || key.length == 24 || key.length == 32;
        if (!keyLengthOk) {
            return new UtilitiesSDKCryptoResponse(-4204, null);
        }
        if (dataIn == null) {
            return new UtilitiesSDKCryptoResponse(-4205, null);
        }
        final int block = mechanism == 3 ? 16 : 8;
        // ECB takes no IV, so there it may be null or any length; CBC and CTR need exactly one
        // block, 8 bytes for DES and 3DES or 16 for AES.
        if (mode != 1 && (initialVector == null || initialVector.length != block)) {
            return new UtilitiesSDKCryptoResponse(-4206, null);
        }
        // With no padding, ECB and CBC need whole blocks: 20 bytes of AES data returns -4207,
        // while CTR accepts any length.
        if (mode != 3 && dataIn.length % block != 0) {
            return new UtilitiesSDKCryptoResponse(-4207, null);
        }
        try {
            // a two-key 3DES key K1 K2 is used as K1 K2 K1
            final byte[] cipherKey = mechanism == 2 && key.length == 16 ? ByteBuffer.allocate(24).put(key).put(key, 0, 8).array() : key;
            final Cipher cipher = Cipher.getInstance(CIPHERS[mechanism - 1] + "/" + MODES[mode - 1] + "/NoPadding");
            final SecretKeySpec spec = new SecretKeySpec(cipherKey, CIPHERS[mechanism - 1]);
            if (mode == 1) {
                cipher.init(direction, spec);
            } else {
                cipher.init(direction, spec, new IvParameterSpec(initialVector));
            }
            return new UtilitiesSDKCryptoResponse(0, cipher.doFinal(dataIn));
        } catch (GeneralSecurityException e) {
            // Provider failures at this point, after every input check passed, report -4999 rather
            // than a selector code.
            return new UtilitiesSDKCryptoResponse(-4999, null);
        }
    }
}
