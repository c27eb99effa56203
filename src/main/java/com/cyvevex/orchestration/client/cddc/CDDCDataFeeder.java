package com.cyvevex.orchestration.client.cddc;

/**
 * Device data the app feeds to the client's data collection.
 */
public class CDDCDataFeeder {

    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
