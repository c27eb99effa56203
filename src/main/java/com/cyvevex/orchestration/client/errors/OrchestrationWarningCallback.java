package com.cyvevex.orchestration.client.errors;

/**
 * Receives the client's warnings, with their {@link OrchestrationWarningCodes}.
 */
public interface OrchestrationWarningCallback {

    void onWarningReceived(int warningCode);
}
