package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.q;

/**
 * Properties of a token, from its vectors or from an XFAD.
 */
public class DigipassPropertiesResponse {

    private final int returnCode;
    private final byte[] staticVector;
    private final String serialNumber;
    private final q.DynamicVector dynamicVector;

    /** Properties of a token; the dynamic vector may be null. */
    public DigipassPropertiesResponse(int returnCode, byte[] staticVector, String serialNumber, q.DynamicVector dynamicVector) {
        this.returnCode = returnCode;
        this.staticVector = staticVector;
        this.serialNumber = serialNumber;
        this.dynamicVector = dynamicVector == null ? new q.DynamicVector() : dynamicVector;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getApplicationCount() {
        return staticVector[q.SV_APPS];
    }

    public int getResponseLength() {
        return staticVector[q.SV_DIGITS];
    }

    public int getPasswordMinLength() {
        return staticVector[q.SV_MIN];
    }

    public boolean isDPPlus() {
        return dynamicVector.dpPlus;
    }

    public boolean isPasswordProtected() {
        return dynamicVector.seed != null && !dynamicVector.keyProtected;
    }

    /** Whether an application (index from 1) is enabled. */
    public boolean isApplicationEnabled(int cryptoApplicationIndex) {
        return (dynamicVector.applications & (1 << (cryptoApplicationIndex - 1))) != 0;
    }

    /** Wrong attempts left before the token locks. */
    public int getRemainingAttempts() {
        return staticVector[q.SV_ATTEMPTS] - dynamicVector.attempts;
    }
}
