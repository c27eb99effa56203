package com.cyvevex.orchestration.client.flows.local_authentication;

/**
 * Hears how the local authentication flow goes.
 */
public interface LocalAuthenticationCallback {

    /** The one-time password for the server. */
    void onLocalAuthenticationSuccess(String otp);
}
