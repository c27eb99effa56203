package com.cyvevex.orchestration.client.user;

import java.util.List;

/**
 * The users activated on this device.
 */
public interface UserManager {

    /** The users whose digipasses are both post-activated. */
    List<OrchestrationUser> getUsers();

    /** Information on an activated user, or null. */
    UserInformation getUserInformation(OrchestrationUser orchestrationUser);

    /** Deletes a user and its stored digipasses. */
    void deleteUser(OrchestrationUser orchestrationUser);
}
