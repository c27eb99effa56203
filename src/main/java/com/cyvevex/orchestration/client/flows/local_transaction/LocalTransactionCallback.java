package com.cyvevex.orchestration.client.flows.local_transaction;

/**
 * Hears how the local transaction flow goes.
 */
public interface LocalTransactionCallback {

    /** The signature over the fields, for the server. */
    void onLocalTransactionSuccess(String signature);
}
