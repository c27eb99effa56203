/*
 * Produces one-time responses, signatures and derivation codes from a token's unlocked seed. Each
 * entry point parses the dynamic vector, runs its input checks and then calls open. open validates
 * the application and calls q.unlock to fill seedInClear; only after that is output derived and
 * the clear seed wiped. Every result, on success or failure, carries the re-serialized dynamic
 * vector, so the caller can store a changed attempt counter.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Response, signature and derivation code generation.
 */
public final class k {

    private k() {
    }

    /** Generates a response or signature; each optional input is used when its flag is set. */
    public static GenerationResponse a(byte[] staticVector, byte[] dynamicVector, long clientServerTimeShift, int cryptoApplicationIndex, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, String challenge, boolean useChallenge, String[] dataFields, boolean useDataFields, String platformFingerprint, String serverPublicKey, boolean useServerPublicKey, byte score, boolean useScore) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        // The checks run in order: a missing challenge, then a null array or null field, then
        // open. When a flag is off, its input is not checked at all.
        final int returnCode = useChallenge && challenge == null ? j.CHALLENGE_NULL
                : useDataFields && (dataFields == null || Arrays.stream(dataFields).anyMatch(Objects::isNull)) ? j.DATA_FIELDS_INVALID
                : open(staticVector, dv, cryptoApplicationIndex, password, encryptionKey, useKey, platformFingerprint);
        if (returnCode != 0) {
            // The vector is still returned on failure, because unlock may have counted a wrong
            // password.
            return new GenerationResponse(returnCode, null, dv == null ? null : dv.bytes());
        }
        // The score is boxed so that null means absent. With score 7, the response gets the suffix
        // 007.
        String response = q.response(dv.seedInClear, cryptoApplicationIndex, q.timeStep(clientServerTimeShift), staticVector[q.SV_DIGITS],
                useChallenge ? challenge : null, useDataFields ? dataFields : null, useScore ? score : null);
        q.g(dv.seedInClear);
        // The clear response is replaced by hex RSA cipher text. The seed is already wiped, so a
        // bad key loses nothing but this result.
        if (useServerPublicKey) {
            response = q.encryptForServer(serverPublicKey, response);
            if (response == null) {
                return new GenerationResponse(j.SERVER_KEY_INVALID, null, dv.bytes());
            }
        }
        return new GenerationResponse(0, response, dv.bytes());
    }

    /** Generates a derivation code: hex of a MAC over the challenge under the application key. */
    public static GenerateDerivationCodeResponse a(byte[] staticVector, byte[] dynamicVector, long clientServerTimeShift, int cryptoApplicationIndex, byte[] password, int passwordAsStringLength, byte[] encryptionKey, boolean useKey, String challenge, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        final int returnCode = challenge == null ? j.CHALLENGE_NULL
                : open(staticVector, dv, cryptoApplicationIndex, password, encryptionKey, useKey, platformFingerprint);
        if (returnCode != 0) {
            return new GenerateDerivationCodeResponse(returnCode, null, dv == null ? null : dv.bytes());
        }
        final byte[] applicationKey = q.applicationKey(dv.seedInClear, cryptoApplicationIndex);
        q.g(dv.seedInClear);
        // The challenge is read as UTF-8. HMAC-SHA256 yields 32 bytes, so the code is 64 hex
        // characters.
        final String code = q.hex(q.hmac(applicationKey, challenge.getBytes(StandardCharsets.UTF_8)));
        q.g(applicationKey);
        return new GenerateDerivationCodeResponse(0, code, dv.bytes());
    }

    /** Checks the vectors and the application, then unlocks the seed. */
    static int open(byte[] staticVector, q.DynamicVector dv, int cryptoApplicationIndex, byte[] password, byte[] encryptionKey, boolean useKey, String platformFingerprint) {
        // Application checks run only for well-formed vectors; otherwise unlock reports the vector
        // error.
        if (q.isStaticVector(staticVector) && dv != null) {
            if (cryptoApplicationIndex < 1 || cryptoApplicationIndex > staticVector[q.SV_APPS]) {
                return j.APPLICATION_INVALID;
            }
            // A disabled application fails before unlock, so it never counts as a wrong password
            // attempt.
            if ((dv.applications & (1 << (cryptoApplicationIndex - 1))) == 0) {
                return j.APPLICATION_DISABLED;
            }
        }
        return q.unlock(staticVector, dv, password, encryptionKey, useKey, platformFingerprint);
    }
}
