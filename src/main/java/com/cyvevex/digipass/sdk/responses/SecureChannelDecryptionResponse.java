/*
 * Pairs a return code with the decrypted message body text; both are set once in the constructor
 * and never change afterwards.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of decrypting a secure channel message body.
 */
public class SecureChannelDecryptionResponse {

    private final int returnCode;
    private final String messageBody;

    public SecureChannelDecryptionResponse(int returnCode, String messageBody) {
        this.returnCode = returnCode;
        this.messageBody = messageBody;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
