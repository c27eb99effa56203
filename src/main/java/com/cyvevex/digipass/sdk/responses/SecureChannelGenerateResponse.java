/*
 * Pairs a return code with the generated secure channel message string, held in two final fields
 * set by the constructor.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of generating a secure channel message.
 */
public class SecureChannelGenerateResponse {

    private final int returnCode;
    private final String secureChannelMessage;

    public SecureChannelGenerateResponse(int returnCode, String secureChannelMessage) {
        this.returnCode = returnCode;
        this.secureChannelMessage = secureChannelMessage;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Gives back the string exactly as stored; no encoding or check happens here.
     */
    public String getSecureChannelMessage() {
        return secureChannelMessage;
    }
}
