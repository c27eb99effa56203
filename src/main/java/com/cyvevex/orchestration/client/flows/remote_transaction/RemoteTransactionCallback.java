package com.cyvevex.orchestration.client.flows.remote_transaction;

import java.util.function.Consumer;

/**
 * Hears how a remote transaction requested by the server goes.
 */
public interface RemoteTransactionCallback {

    /** Asks the app to approve the request; the app answers true or false through the approval. */
    void onRemoteTransactionApprovalRequest(String userIdentifier, String data, Consumer<Boolean> approval);

    /** A command for the server; its answer goes to {@code Orchestrator.execute}. */
    void onRemoteTransactionStepComplete(String command);

    /** The server accepted the approved request. */
    void onRemoteTransactionSuccess();
}
