/*
 * Holds the user to authenticate on this device and the callback that receives the one-time
 * password, in final fields set by the constructor and returned unchanged, with nothing checked
 * for null.
 */
package com.cyvevex.orchestration.client.flows.local_authentication;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

/**
 * Parameters of the local authentication flow.
 */
public class LocalAuthenticationParams {

    private final OrchestrationUser orchestrationUser;
    private final LocalAuthenticationCallback callback;

    public LocalAuthenticationParams(OrchestrationUser orchestrationUser, LocalAuthenticationCallback callback) {
        this.orchestrationUser = orchestrationUser;
        this.callback = callback;
    }

    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    public LocalAuthenticationCallback getCallback() {
        return callback;
    }
}
