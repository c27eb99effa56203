package com.cyvevex.orchestration.client.user;

/**
 * What is known of an activated user.
 */
public interface UserInformation {

    String getUserIdentifier();

    String getDigipassSerialNumber();

    int getDigipassSequenceNumberUnprotected();

    int getDigipassSequenceNumberProtected();

    long getUsedTimeSeconds();

    long getClientServerTimeShiftSeconds();
}
