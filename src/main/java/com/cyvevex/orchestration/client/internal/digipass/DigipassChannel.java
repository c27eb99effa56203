/*
 * Serves signatures, challenge responses and secure channel messages from one DigipassDevice,
 * opening its stored seed with the key held in SessionData. Every generating method funnels into
 * generate, which calls unlock to decrypt the seed and count failures, then gets the response from
 * q.response, advances the sequence number and last-used time, and saves the device. Most setters
 * write into the shared device fields and save at once; setSerialNumber changes memory only, and
 * the next save stores it. setSeed must run before any generating call or setSecretKey, and before
 * createSecureChannelMessage, or they throw IllegalStateException.
 */
package com.cyvevex.orchestration.client.internal.digipass;

import androidx.annotation.NonNull;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.n;
import com.cyvevex.digipass.sdk.obfuscated.q;
import com.cyvevex.orchestration.client.errors.OrchestrationErrorCodes;
import com.cyvevex.orchestration.client.obfuscated.DigipassResponse;
import com.cyvevex.orchestration.client.obfuscated.SessionData;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * A stored digipass opened in a session: its seed opens with the session key only.
 */
public class DigipassChannel implements DigipassFacade.TransactionDigipass, DigipassFacade.ChallengeDigipass {

    /** Wrong passwords before the digipass locks. */
    private static final int ATTEMPTS = 3;
    /**
     * The length computeResponse passes to generate.
     */
    private static final int RESPONSE_LENGTH = 8;
    /**
     * The application number generate passes to q.response on every response.
     */
    private static final int APPLICATION = 1;

    private final DigipassDevice device;
    private final SessionData sessionData;

    public DigipassChannel(DigipassDevice device, SessionData sessionData) {
        this.device = device;
        this.sessionData = sessionData;
    }

    /** Sets the serial number the server gave the digipass. */
    public void setSerialNumber(String serialNumber) {
        device.serialNumber = serialNumber;
    }

    /** The seed, opened with the session key; failures counted and stored, locking at the limit; callers store a success. */
    private byte[] unlock(int[] returnCode) {
        // Before setSeed there is nothing to open, so the generating calls and setSecretKey throw
        // here instead of returning a code.
        if (device.seed == null) {
            throw new IllegalStateException("digipass not activated");
        }
        byte[] seed = null;
        // Once wrongAttempts reaches 3, decryption is not attempted at all, and the result stays
        // null with PASSWORD_LOCK until setSeed resets the count.
        if (device.wrongAttempts < ATTEMPTS) {
            // A missing session key counts as a wrong attempt, the same as a key for which
            // q.decrypt returns null.
            seed = sessionData.getSessionKey() == null ? null : q.decrypt(sessionData.getSessionKey(), device.seed);
            // Trace: from 0, one failure gives 1 (PASSWORD_WRONG), two give 2, three give 3
            // (PASSWORD_LOCK); a success at 2 resets the count to 0.
            device.wrongAttempts = seed == null ? device.wrongAttempts + 1 : 0;
            if (seed == null) {
                // Only failures are saved here; a reset after success is stored by the caller's
                // own save, in generate or setSecretKey.
                device.save();
            }
        }
        // The one-element array carries the second result: 0 with a seed, otherwise the lock or
        // wrong-password code.
        returnCode[0] = seed != null ? 0 : device.wrongAttempts >= ATTEMPTS ? OrchestrationErrorCodes.PASSWORD_LOCK : OrchestrationErrorCodes.PASSWORD_WRONG;
        return seed;
    }

    /** Every response and signature: the engine's response function over the unlocked seed. */
    private DigipassResponse generate(int length, String challenge, List<String> fields) {
        final int[] returnCode = new int[1];
        final byte[] seed = unlock(returnCode);
        // On failure nothing advances: the sequence number and last-used time stay as they were,
        // and the response is null.
        if (seed == null) {
            return new DigipassResponse(returnCode[0], null);
        }
        // The challenge and the fields reach q.response as given, and either may be null; a field
        // list becomes an array.
        final String response = q.response(seed, APPLICATION, q.timeStep(0), length, challenge, fields == null ? null : fields.toArray(new String[0]), null);
        q.g(seed);
        // The sequence number advances once per successful response and is saved together with the
        // time in seconds since the epoch.
        device.sequenceNumber++;
        device.lastUsedTime = System.currentTimeMillis() / 1000;
        device.save();
        return new DigipassResponse(0, response);
    }

    @Override
    public DigipassResponse generateSignature(@NonNull CharSequence challenge, int signatureLength) {
        return generate(signatureLength, challenge.toString(), null);
    }

    @Override
    public DigipassResponse generateSignatureWithData(@NonNull CharSequence challenge, int signatureLength, @NonNull String additionalData) {
        // A single piece of additional data becomes a one-element field list, taking the same path
        // as generateSignatureWithFields with one field.
        return generate(signatureLength, challenge.toString(), Collections.singletonList(additionalData));
    }

    @Override
    public DigipassResponse generateSignatureWithFields(@NonNull CharSequence challenge, int signatureLength, @NonNull List<String> fields) {
        return generate(signatureLength, challenge.toString(), fields);
    }

    @Override
    public DigipassResponse generateSignatureWithChallenge(@NonNull CharSequence challenge, int signatureLength, @NonNull String challengeToSign) {
        // challengeToSign also goes in as the only field, so generate gets the same inputs as
        // generateSignatureWithData called with that string.
        return generate(signatureLength, challenge.toString(), Collections.singletonList(challengeToSign));
    }

    @Override
    public void storeTransaction(@NonNull CharSequence transactionHash, @NonNull CharSequence originalChallenge) {
        try {
            // A second transaction with the same hash overwrites the challenge stored earlier
            // under it.
            device.transactions.put(transactionHash.toString(), originalChallenge.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        device.save();
    }

    @Override
    public DigipassResponse generateChallengeResponse(int responseLength) {
        return generate(responseLength, null, null);
    }

    @Override
    public DigipassResponse generateChallengeResponseWithData(int responseLength, @NonNull String additionalData) {
        // Here the additional data is passed as the challenge, unlike generateResponseWithData,
        // which passes the same string as a field.
        return generate(responseLength, additionalData, null);
    }

    @Override
    public DigipassResponse generateResponseWithFields(int responseLength, @NonNull List<String> fields) {
        return generate(responseLength, null, fields);
    }

    @Override
    public DigipassResponse generateResponseWithData(int responseLength, @NonNull String additionalData) {
        return generate(responseLength, null, Collections.singletonList(additionalData));
    }

    /** UNKNOWN before a seed, MDA_SECURE_CHANNEL once it has one with its channel key. */
    @Override
    public byte getType() {
        // The enum's ordinal is returned as a byte, so reordering DigipassType changes the values
        // callers see.
        return (byte) (device.seed == null ? DigipassType.UNKNOWN : DigipassType.MDA_SECURE_CHANNEL).ordinal();
    }

    @Override
    public String getSerialNumber() {
        return device.serialNumber;
    }

    /** Protects the seed under a new secret key, the session key of a new password. */
    @Override
    public void setSecretKey(@NonNull byte[] secretKey) {
        final int[] returnCode = new int[1];
        final byte[] seed = unlock(returnCode);
        if (seed == null) {
            // Unlike generate, a refused key throws, with the lock or wrong-password code in the
            // message; unlock has already saved the failure count.
            throw new IllegalStateException("digipass refused the session key: " + returnCode[0]);
        }
        // From here unlock decrypts with whatever session key SessionData then holds, so that key
        // must be secretKey.
        device.seed = q.encrypt(secretKey, seed);
        q.g(seed);
        device.save();
    }

    /** Stores a new seed under the session key, with its secure channel key. */
    @Override
    public void setSeed(@NonNull byte[] seed) {
        // The seed is stored under the current session key, and the channel key is taken from the
        // clear seed; resetting the count also lifts a lock.
        device.seed = q.encrypt(sessionData.getSessionKey(), seed);
        device.channelKey = q.channelKey(seed);
        device.wrongAttempts = 0;
        device.save();
    }

    @Override
    public DigipassStatus getStatus() {
        return device.status;
    }

    @Override
    public void setStatus(@NonNull DigipassStatus status) {
        device.status = status;
        device.save();
    }

    @Override
    public int getSequenceNumber() {
        return device.sequenceNumber;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        // This overwrites the counter that generate increments after each response, and stores it
        // at once.
        device.sequenceNumber = sequenceNumber;
        device.save();
    }

    /** A response over the server's data, or null when the session key is refused. */
    @Override
    public String computeResponse(@NonNull String dps) {
        // The server data goes in as the challenge; on a refused key the response is null, and the
        // return code is dropped.
        return generate(RESPONSE_LENGTH, dps, null).getResponse();
    }

    @Override
    public long getLastUsedTime() {
        return device.lastUsedTime;
    }

    /** A message from the device: the application id then the passcode, under the channel key when the key type says so. */
    @Override
    public SecureChannelMessage createSecureChannelMessage(int keyType, @NonNull String passcode, byte appId) {
        if (device.channelKey == null) {
            throw new IllegalStateException("digipass not activated");
        }
        // The UTF-8 passcode bytes follow the one-byte id: appId 1 with passcode "12" gives the 3
        // bytes 01 31 32.
        final byte[] text = passcode.getBytes(StandardCharsets.UTF_8);
        final byte[] body = new byte[text.length + 1];
        body[0] = appId;
        System.arraycopy(text, 0, body, 1, text.length);
        // Only PROTECTION_ENCRYPTED encrypts the body with the channel key; any other keyType
        // sends it clear. keyType is passed on cast to a byte.
        final boolean encrypted = keyType == SecureChannelMessage.PROTECTION_ENCRYPTED;
        return n.a(n.build(SecureChannelMessage.TYPE_INFORMATION, (byte) keyType, device.serialNumber,
                encrypted ? q.encrypt(device.channelKey, body) : body)).getMessage();
    }
}
