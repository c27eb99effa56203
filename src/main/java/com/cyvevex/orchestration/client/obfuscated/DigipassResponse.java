package com.cyvevex.orchestration.client.obfuscated;

/**
 * A digipass's response or signature, or the error code that refused it.
 */
public class DigipassResponse {

    private final int returnCode;
    private final String response;

    public DigipassResponse(int returnCode, String response) {
        this.returnCode = returnCode;
        this.response = response;
    }

    /** 0, or an {@link com.cyvevex.orchestration.client.errors.OrchestrationErrorCodes} code. */
    public int getReturnCode() {
        return returnCode;
    }

    public String getResponse() {
        return response;
    }
}
