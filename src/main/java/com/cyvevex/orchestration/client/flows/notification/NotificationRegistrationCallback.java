package com.cyvevex.orchestration.client.flows.notification;

/**
 * Hears how the notification registration flow goes.
 */
public interface NotificationRegistrationCallback {

    /** A command for the server; its answer goes to {@code Orchestrator.execute}. */
    void onNotificationRegistrationStepComplete(String command);

    /** The server registered the notification identifier. */
    void onNotificationRegistrationSuccess();
}
