package com.cyvevex.digipass.sdk.responses;

/**
 * Return code and new dynamic vector of a call that may change the token's state.
 */
public class GenericResponse {

    private final int returnCode;
    private final byte[] dynamicVector;

    public GenericResponse(int returnCode, byte[] dynamicVector) {
        this.returnCode = returnCode;
        this.dynamicVector = dynamicVector;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /** The new dynamic vector, or null when the call gave none. */
    public byte[] getDynamicVector() {
        return dynamicVector;
    }
}
