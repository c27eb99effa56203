/*
 * Holds, in final fields set once by the constructor, the user whose password changes and the
 * callback told of success; the getters return them unchanged, with no null checks.
 */
package com.cyvevex.orchestration.client.flows.change_password;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

/**
 * Parameters of the change password flow.
 */
public class ChangePasswordParams {

    private final OrchestrationUser orchestrationUser;
    private final ChangePasswordCallback callback;

    public ChangePasswordParams(OrchestrationUser orchestrationUser, ChangePasswordCallback callback) {
        this.orchestrationUser = orchestrationUser;
        this.callback = callback;
    }

    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    public ChangePasswordCallback getCallback() {
        return callback;
    }
}
