package com.cyvevex.orchestration.client.flows.remote_authentication;

import java.util.function.Consumer;

/**
 * Hears how a remote authentication requested by the server goes.
 */
public interface RemoteAuthenticationCallback {

    /** Asks the app to approve the request; the app answers true or false through the approval. */
    void onRemoteAuthenticationApprovalRequest(String userIdentifier, String challenge, Consumer<Boolean> approval);

    /** A command for the server; its answer goes to {@code Orchestrator.execute}. */
    void onRemoteAuthenticationStepComplete(String command);

    /** The server accepted the approved request. */
    void onRemoteAuthenticationSuccess();
}
