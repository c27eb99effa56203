package com.cyvevex.orchestration.client.user;

/**
 * A user of the orchestration client: identifier and domain.
 */
public class OrchestrationUser {

    private final String userIdentifier;
    private final String domain;

    /** A user in the client's default domain. */
    public OrchestrationUser(String userIdentifier) {
        this(userIdentifier, null);
    }

    public OrchestrationUser(String userIdentifier, String domain) {
        this.userIdentifier = userIdentifier;
        this.domain = domain;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /** The domain, or null for the client's default domain. */
    public String getDomain() {
        return domain;
    }
}
