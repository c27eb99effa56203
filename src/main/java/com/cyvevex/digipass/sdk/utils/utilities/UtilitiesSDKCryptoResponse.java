package com.cyvevex.digipass.sdk.utils.utilities;

import com.cyvevex.digipass.sdk.responses.CryptoResponse;

/**
 * Result of a utilities hash, encryption or decryption, with the utilities' own return codes.
 */
public class UtilitiesSDKCryptoResponse extends CryptoResponse {

    public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
        super(returnCode, outputData);
    }
}
