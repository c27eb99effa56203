/*
 * Drives the secure channel between server and device. Licence activation builds a dynamic vector
 * that holds a new EC private key and the server's public key, and returns a hex device code for
 * the server. Instance activation then derives an ECDH key from those two keys, decrypts the seed
 * from the instance message and protects it as other activation does. After that, transaction
 * bodies can be decrypted or signed as a data field, and information messages can be built; these
 * use the channel key stored in the vector. check validates the vectors, message type and serial
 * number.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;

/**
 * Secure channel: multi-device activation, body decryption, signatures and information messages.
 */
public final class m {

    private m() {
    }

    /** Licence activation: the body gives the static vector and the server's EC key; the device answers with a device code. */
    public static MultiDeviceLicenseActivationResponse a(SecureChannelMessage secureChannelMessage, String staticVector, String platformFingerprint, byte jailbreakStatus, long clientServerTimeShift) {
        if (secureChannelMessage == null) {
            return new MultiDeviceLicenseActivationResponse(j.MESSAGE_NULL, null, null, null);
        }
        if (secureChannelMessage.getMessageType() != SecureChannelMessage.TYPE_LICENSE) {
            return new MultiDeviceLicenseActivationResponse(j.MESSAGE_TYPE_WRONG, null, null, null);
        }
        final byte[] body = q.unhex(secureChannelMessage.getBody());
        // The body is copied first so the static vector can be validated. Arrays.copyOf pads a
        // short body with zeros, and the length test below then rejects it.
        final byte[] sv = Arrays.copyOf(body, q.SV_LENGTH);
        // At least one byte must follow the static vector; everything after it is taken as the
        // server's public key.
        if (body.length <= q.SV_LENGTH || !q.isStaticVector(sv)) {
            return new MultiDeviceLicenseActivationResponse(j.MESSAGE_INVALID, null, null, null);
        }
        final KeyPair keyPair = q.ecKeyPair();
        final q.DynamicVector dv = new q.DynamicVector();
        dv.serialNumber = secureChannelMessage.getSerialNumber();
        dv.applications = (1 << sv[q.SV_APPS]) - 1;
        // The encoded private key stays in the vector until instance activation consumes it.
        dv.devicePrivateKey = keyPair.getPrivate().getEncoded();
        dv.serverPublicKey = Arrays.copyOfRange(body, q.SV_LENGTH, body.length);
        final byte[] publicKey = keyPair.getPublic().getEncoded();
        // A null fingerprint is hashed as empty text, so the device code always carries a 32-byte
        // hash.
        final byte[] fingerprint = q.sha256((platformFingerprint == null ? "" : platformFingerprint).getBytes(StandardCharsets.UTF_8));
        // The layout is a 2-byte key length, the X.509 public key, the jailbreak byte and the
        // hash. For a 91-byte key that is 2 + 91 + 1 + 32 = 126 bytes.
        final byte[] deviceCode = ByteBuffer.allocate(2 + publicKey.length + 1 + fingerprint.length)
                .putShort((short) publicKey.length).put(publicKey).put(jailbreakStatus).put(fingerprint).array();
        // No seed exists yet, so unlock reports NOT_ACTIVATED on this vector until instance
        // activation.
        return new MultiDeviceLicenseActivationResponse(0, sv, dv.bytes(), q.hex(deviceCode));
    }

    /** Instance activation: the body is the seed under the ECDH key; the device protects it as activation does. */
    public static ActivationResponse a(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        int returnCode = check(staticVector, dv, secureChannelMessage, SecureChannelMessage.TYPE_INSTANCE);
        // A vector without a private key either never went through licence activation or has
        // already completed instance activation.
        if (returnCode == 0 && dv.devicePrivateKey == null) {
            returnCode = j.NOT_ACTIVATED;
        }
        if (returnCode == 0) {
            // The new password or key is checked before anything is decrypted.
            returnCode = q.checkSecret(staticVector, password, passwordAsStringLength, encryptionKey, useKey);
        }
        if (returnCode != 0) {
            return new ActivationResponse(returnCode, null);
        }
        final byte[] sharedKey = q.ecdh(dv.devicePrivateKey, dv.serverPublicKey);
        // The body must be IV, cipher text and tag. An unusable key, a wrong key or a short body
        // yields null.
        final byte[] seed = sharedKey == null ? null : q.decrypt(sharedKey, q.unhex(secureChannelMessage.getBody()));
        if (seed == null) {
            return new ActivationResponse(j.MESSAGE_DECRYPTION_FAILED, null);
        }
        // Dropping the private key makes a second instance activation on the returned vector fail
        // with NOT_ACTIVATED.
        dv.devicePrivateKey = null;
        q.protect(dv, seed, useKey ? encryptionKey : password, useKey, platformFingerprint);
        q.g(seed);
        return new ActivationResponse(0, dv.bytes());
    }

    /** Decrypts the body of a transaction message. */
    public static SecureChannelDecryptionResponse b(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        final int returnCode = check(staticVector, dv, secureChannelMessage, SecureChannelMessage.TYPE_TRANSACTION);
        if (returnCode != 0) {
            return new SecureChannelDecryptionResponse(returnCode, null);
        }
        byte[] body = q.unhex(secureChannelMessage.getBody());
        // Clear bodies are returned as they are; only encrypted bodies need the channel key.
        if (secureChannelMessage.getProtectionType() == SecureChannelMessage.PROTECTION_ENCRYPTED) {
            // The channel key opens with the fingerprint alone, so no password is needed to read a
            // transaction.
            final byte[] key = q.channelKey(dv, platformFingerprint);
            body = key == null ? null : q.decrypt(key, body);
        }
        return body == null ? new SecureChannelDecryptionResponse(j.MESSAGE_DECRYPTION_FAILED, null)
                : new SecureChannelDecryptionResponse(0, new String(body, StandardCharsets.UTF_8));
    }

    /** Signs the body of a transaction message as one data field. */
    public static GenerationResponse a(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score, boolean useScore) {
        // Decryption runs first. A message failure returns the caller's dynamic vector bytes
        // unchanged.
        final SecureChannelDecryptionResponse body = b(staticVector, dynamicVector, secureChannelMessage, platformFingerprint);
        if (body.getReturnCode() != 0) {
            return new GenerationResponse(body.getReturnCode(), null, dynamicVector);
        }
        // The decrypted body becomes the only data field, with no challenge and no server
        // encryption. open still demands the password or key.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, encryptionKey, useKey,
                null, false, new String[]{body.getMessageBody()}, true, platformFingerprint, null, false, score, useScore);
    }

    /** Builds an information message from the device, clear or encrypted under the channel key. */
    public static SecureChannelGenerateResponse a(byte[] staticVector, byte[] dynamicVector, String secureChannelMessageBody, byte protectionType, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        // Type 0 makes check test only the vectors, because there is no incoming message.
        final int returnCode = check(staticVector, dv, null, (byte) 0);
        if (returnCode != 0 || secureChannelMessageBody == null) {
            // A vector error takes priority over a null body.
            return new SecureChannelGenerateResponse(returnCode != 0 ? returnCode : j.MESSAGE_NULL, null);
        }
        if (protectionType != SecureChannelMessage.PROTECTION_CLEAR && protectionType != SecureChannelMessage.PROTECTION_ENCRYPTED) {
            return new SecureChannelGenerateResponse(j.PROTECTION_TYPE_INVALID, null);
        }
        byte[] body = secureChannelMessageBody.getBytes(StandardCharsets.UTF_8);
        if (protectionType == SecureChannelMessage.PROTECTION_ENCRYPTED) {
            final byte[] key = q.channelKey(dv, platformFingerprint);
            if (key == null) {
                // A vector without a channel, such as one that has only had licence activation,
                // ends here. So does a wrong fingerprint, since decryption then fails.
                return new SecureChannelGenerateResponse(j.NOT_ACTIVATED, null);
            }
            body = q.encrypt(key, body);
        }
        // The serial number comes from the vector, and n.build adds a fresh nonce.
        return new SecureChannelGenerateResponse(0, n.build(SecureChannelMessage.TYPE_INFORMATION, protectionType, dv.serialNumber, body));
    }

    /** 0 or the first failed check: vectors, then (type not 0) message type and serial number. */
    private static int check(byte[] staticVector, q.DynamicVector dv, SecureChannelMessage secureChannelMessage, byte type) {
        if (!q.isStaticVector(staticVector)) {
            return j.STATIC_VECTOR_INVALID;
        }
        if (dv == null) {
            return j.DYNAMIC_VECTOR_INVALID;
        }
        // Outgoing messages have no type to match, so only the vectors are checked.
        if (type == 0) {
            return 0;
        }
        if (secureChannelMessage == null) {
            return j.MESSAGE_NULL;
        }
        if (secureChannelMessage.getMessageType() != type) {
            return j.MESSAGE_TYPE_WRONG;
        }
        // The serial numbers must match exactly.
        return secureChannelMessage.getSerialNumber().equals(dv.serialNumber) ? 0 : j.SERIAL_NUMBER_WRONG;
    }
}
