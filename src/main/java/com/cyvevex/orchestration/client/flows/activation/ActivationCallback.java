package com.cyvevex.orchestration.client.flows.activation;

/**
 * Hears how the activation flow goes.
 */
public interface ActivationCallback {

    /** A command for the server; its answer goes to {@code Orchestrator.execute}. */
    void onActivationStepComplete(String command);

    /** The user is activated. */
    void onActivationSuccess();
}
