package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a password validation.
 */
public class ValidationResponse extends GenericResponse {

    public ValidationResponse(int returnCode, byte[] dynamicVector) {
        super(returnCode, dynamicVector);
    }
}
