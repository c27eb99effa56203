/*
 * Holds the user, the transaction fields to sign and the callback that receives the signature, in
 * final fields set by the constructor and returned unchanged.
 */
package com.cyvevex.orchestration.client.flows.local_transaction;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

import java.util.List;

/**
 * Parameters of the local transaction flow.
 */
public class LocalTransactionParams {

    private final OrchestrationUser orchestrationUser;
    private final List<String> dataToSign;
    private final LocalTransactionCallback callback;

    public LocalTransactionParams(OrchestrationUser orchestrationUser, List<String> dataToSign, LocalTransactionCallback callback) {
        this.orchestrationUser = orchestrationUser;
        this.dataToSign = dataToSign;
        this.callback = callback;
    }

    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    /** The transaction fields to sign. */
    public List<String> getDataToSign() {
        return dataToSign;
    }

    public LocalTransactionCallback getCallback() {
        return callback;
    }
}
