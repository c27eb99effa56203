/*
 * Holds the user, the notification identifier to register and the callback that relays each server
 * command and reports success, in final fields set once by the constructor.
 */
package com.cyvevex.orchestration.client.flows.notification;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

/**
 * Parameters of the notification registration flow.
 */
public class NotificationRegistrationParams {

    private final OrchestrationUser orchestrationUser;
    private final String notificationIdentifier;
    private final NotificationRegistrationCallback callback;

    public NotificationRegistrationParams(OrchestrationUser orchestrationUser, String notificationIdentifier, NotificationRegistrationCallback callback) {
        this.orchestrationUser = orchestrationUser;
        this.notificationIdentifier = notificationIdentifier;
        this.callback = callback;
    }

    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    /** The notification identifier to register. */
    public String getNotificationIdentifier() {
        return notificationIdentifier;
    }

    public NotificationRegistrationCallback getCallback() {
        return callback;
    }
}
