package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a response or signature generation.
 */
public class GenerationResponse extends GenericResponse {

    private final String response;

    public GenerationResponse(int returnCode, String response, byte[] dynamicVector) {
        super(returnCode, dynamicVector);
        this.response = response;
    }

    /** The response or signature; hex when encrypted for the server. */
    public String getResponse() {
        return response;
    }
}
