/*
 * Carries an activation's return code and new dynamic vector, adding nothing to GenericResponse.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of an activation.
 */
public class ActivationResponse extends GenericResponse {

    public ActivationResponse(int returnCode, byte[] dynamicVector) {
        super(returnCode, dynamicVector);
    }
}
