package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a multi-device licence activation: static vector, dynamic vector and device code.
 */
public class MultiDeviceLicenseActivationResponse extends GenericResponse {

    private final byte[] staticVector;
    private final String deviceCode;

    public MultiDeviceLicenseActivationResponse(int returnCode, byte[] staticVector, byte[] dynamicVector, String deviceCode) {
        super(returnCode, dynamicVector);
        this.staticVector = staticVector;
        this.deviceCode = deviceCode;
    }

    public byte[] getStaticVector() {
        return staticVector;
    }

    /** The device code for the server: public key, jailbreak status and fingerprint hash, as hex. */
    public String getDeviceCode() {
        return deviceCode;
    }
}
