/*
 * Pairs a return code with the SecureChannelMessage that parsing produced; the message reference
 * is stored and returned without copying.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Result of parsing a secure channel message.
 */
public class SecureChannelParseResponse {

    private final int returnCode;
    private final SecureChannelMessage message;

    public SecureChannelParseResponse(int returnCode, SecureChannelMessage message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Same object as was passed in, so changes made through it show in this response.
     */
    public SecureChannelMessage getMessage() {
        return message;
    }
}
