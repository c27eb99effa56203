/*
 * Validates an activated token's password, and changes its password or encryption key. Each path
 * goes through q.unlock, which counts failed attempts. Each returns the re-serialized dynamic
 * vector, so the caller stores the new count or the re-protected seed.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;

/**
 * Password validation, password change and encryption key change.
 */
public final class l {

    private l() {
    }

    /** Validates a password; a wrong one is counted and locks the token at the limit. */
    public static ValidationResponse a(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordAsStringLength, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        final int returnCode = q.unlock(staticVector, dv, password, null, false, platformFingerprint);
        // Validation needs only the outcome, so on success the unlocked seed is wiped at once.
        q.g(returnCode == 0 ? dv.seedInClear : null);
        return new ValidationResponse(returnCode, dv == null ? null : dv.bytes());
    }

    /** Changes the password: the new one must keep the static vector's rules. */
    public static GenericResponse a(byte[] staticVector, byte[] dynamicVector, byte[] oldPassword, int oldPasswordAsStringLength, byte[] newPassword, int newPasswordAsStringLength, String platformFingerprint) {
        // For a bad static vector the rule check is skipped, so that unlock reports
        // STATIC_VECTOR_INVALID.
        final int rule = q.isStaticVector(staticVector) ? q.checkPassword(staticVector, newPassword, newPasswordAsStringLength) : 0;
        return change(staticVector, dynamicVector, oldPassword, newPassword, rule, false, platformFingerprint);
    }

    /** Changes the encryption key. */
    public static GenericResponse a(byte[] staticVector, byte[] dynamicVector, byte[] oldEncryptionKey, byte[] newEncryptionKey) {
        // A new key only has to be non-null and non-empty.
        final int rule = q.checkSecret(staticVector, null, 0, newEncryptionKey, true);
        return change(staticVector, dynamicVector, oldEncryptionKey, newEncryptionKey, rule, true, null);
    }

    private static GenericResponse change(byte[] staticVector, byte[] dynamicVector, byte[] oldSecret, byte[] newSecret, int rule, boolean useKey, String platformFingerprint) {
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        // A refused new secret fails before unlock and so doesn't count an attempt. The old secret
        // is passed as both the password and the key, and useKey picks which one unlock reads.
        final int returnCode = rule != 0 ? rule : q.unlock(staticVector, dv, oldSecret, oldSecret, useKey, platformFingerprint);
        if (returnCode != 0) {
            return new GenericResponse(returnCode, dv == null ? null : dv.bytes());
        }
        // Re-protection creates a new salt, resets the attempt count and re-encrypts the channel
        // key, so the old secret no longer opens this vector.
        q.protect(dv, dv.seedInClear, newSecret, useKey, platformFingerprint);
        q.g(dv.seedInClear);
        return new GenericResponse(0, dv.bytes());
    }
}
