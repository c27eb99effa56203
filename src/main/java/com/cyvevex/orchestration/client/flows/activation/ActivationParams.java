/*
 * Holds, in final fields set once by the constructor, the user, the activation password and the
 * callback of one activation. The callback receives each server command and the final success; the
 * getters return everything unchanged.
 */
package com.cyvevex.orchestration.client.flows.activation;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

/**
 * Parameters of the activation flow.
 */
public class ActivationParams {

    private final OrchestrationUser orchestrationUser;
    private final String activationPassword;
    private final ActivationCallback callback;

    public ActivationParams(OrchestrationUser orchestrationUser, String activationPassword, ActivationCallback callback) {
        this.orchestrationUser = orchestrationUser;
        this.activationPassword = activationPassword;
        this.callback = callback;
    }

    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    /** The activation password: decimal, with a Luhn check digit. */
    public String getActivationPassword() {
        return activationPassword;
    }

    public ActivationCallback getCallback() {
        return callback;
    }
}
