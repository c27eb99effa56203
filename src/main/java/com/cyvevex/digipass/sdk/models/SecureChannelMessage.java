package com.cyvevex.digipass.sdk.models;

/**
 * A parsed secure channel message.
 */
public class SecureChannelMessage {

    /** Message types. */
    public static final byte TYPE_LICENSE = 1, TYPE_INSTANCE = 2, TYPE_TRANSACTION = 3, TYPE_INFORMATION = 4;
    /** Protection types. */
    public static final byte PROTECTION_CLEAR = 0, PROTECTION_ENCRYPTED = 1;

    private final String rawData;
    private final byte messageType;
    private final byte protectionType;
    private final String serialNumber;
    private final String nonce;
    private final String body;

    /** A message with its fields, nonce and body as hex. */
    public SecureChannelMessage(String rawData, byte messageType, byte protectionType, String serialNumber, String nonce, String body) {
        this.rawData = rawData;
        this.messageType = messageType;
        this.protectionType = protectionType;
        this.serialNumber = serialNumber;
        this.nonce = nonce;
        this.body = body;
    }

    public String getRawData() {
        return rawData;
    }

    public byte getMessageType() {
        return messageType;
    }

    public byte getProtectionType() {
        return protectionType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNonce() {
        return nonce;
    }

    /** The body as hex, encrypted when the protection says so. */
    public String getBody() {
        return body;
    }
}
