package com.cyvevex.digipass.sdk.responses;

/**
 * Result of enabling or disabling an application.
 */
public class ManageApplicationResponse extends GenericResponse {

    public ManageApplicationResponse(int returnCode, byte[] dynamicVector) {
        super(returnCode, dynamicVector);
    }
}
