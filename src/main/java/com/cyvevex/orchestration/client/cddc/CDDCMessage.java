package com.cyvevex.orchestration.client.cddc;

/**
 * The client's device data for the server: JSON, or a secure channel message when encrypted.
 */
public class CDDCMessage {

    private final String message;

    public CDDCMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
