package com.cyvevex.orchestration.client.errors;

/**
 * Receives the client's errors, with their {@link OrchestrationErrorCodes}.
 */
public interface OrchestrationErrorCallback {

    void onErrorReceived(int errorCode, Throwable cause);
}
