/*
 * Pairs a return code with the output bytes of a hash, encryption or decryption.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a hash, encryption or decryption.
 */
public class CryptoResponse {

    private final int returnCode;
    private final byte[] outputData;

    public CryptoResponse(int returnCode, byte[] outputData) {
        this.returnCode = returnCode;
        this.outputData = outputData;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Returns the stored array itself, so a caller's edits to it show here.
     */
    public byte[] getOutputData() {
        return outputData;
    }
}
