package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.q;

/**
 * Properties of a token, from its vectors or from an XFAD.
 */
public class DigipassPropertiesResponse {

    private final int returnCode;
    private final byte[] staticVector;
    private final String serialNumber;
    private boolean dpPlus;
    private boolean passwordProtected;
    private int applications;
    private int wrongAttempts;

    public DigipassPropertiesResponse(int returnCode, byte[] staticVector, String serialNumber) {
        this.returnCode = returnCode;
        this.staticVector = staticVector;
        this.serialNumber = serialNumber;
    }

    /** Sets what only a dynamic vector tells. */
    public void setState(boolean dpPlus, boolean passwordProtected, int applications, int wrongAttempts) {
        this.dpPlus = dpPlus;
        this.passwordProtected = passwordProtected;
        this.applications = applications;
        this.wrongAttempts = wrongAttempts;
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

    public int getPasswordMaxLength() {
        return staticVector[q.SV_MAX];
    }

    public boolean isWeakPasswordRefused() {
        return staticVector[q.SV_WEAK] != 0;
    }

    public boolean isDPPlus() {
        return dpPlus;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    /** Whether an application (index from 1) is enabled. */
    public boolean isApplicationEnabled(int cryptoApplicationIndex) {
        return (applications & (1 << (cryptoApplicationIndex - 1))) != 0;
    }

    /** Wrong attempts left before the token locks. */
    public int getRemainingAttempts() {
        return staticVector[q.SV_ATTEMPTS] - wrongAttempts;
    }
}
