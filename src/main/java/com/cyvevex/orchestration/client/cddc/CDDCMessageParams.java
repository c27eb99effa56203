package com.cyvevex.orchestration.client.cddc;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

/**
 * Wrapper class to pass the parameters to Orchestrator.getCDDCMessage method.
 */
public class CDDCMessageParams {
    /**
     * Plain mutable holder with no validation; null user, event name or application data are
     * stored as given.
     */
    private OrchestrationUser orchestrationUser;
    private boolean encrypted;
    private String eventName;
    private String applicationData;

    /**
     * Constructor.
     *
     * @param orchestrationUser the orchestration user.
     * @param eventName         the event name of the message.
     * @param applicationData   other data to be put in the message.
     * @param encrypted         if the message will be encrypted.
     */
    public CDDCMessageParams(OrchestrationUser orchestrationUser, String eventName, String applicationData, boolean encrypted) {
        // The constructor takes encrypted as its last argument, after applicationData. Keep that
        // order when calling it, because swapping the two String arguments still compiles.
        this.orchestrationUser = orchestrationUser;
        this.encrypted = encrypted;
        this.eventName = eventName;
        this.applicationData = applicationData;
    }

    /**
     * Gets the orchestration user.
     *
     * @return the orchestration user.
     */
    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    /**
     * Sets the orchestration user.
     *
     * @param orchestrationUser the orchestration user.
     */
    public void setOrchestrationUser(OrchestrationUser orchestrationUser) {
        this.orchestrationUser = orchestrationUser;
    }

    /**
     * Returns if the data will be encrypted or not.
     *
     * @return if the data will be encrypted or not.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Sets if the data will be encrypted or not.
     *
     * @param encrypted if the data will be encrypted or not.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Gets the event name.
     *
     * @return the event name.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Sets the event name.
     *
     * @param eventName the event name.
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Gets the application data.
     *
     * @return the application data.
     */
    public String getApplicationData() {
        return applicationData;
    }

    /**
     * Sets the application data.
     *
     * @param applicationData the application data.
     */
    public void setApplicationData(String applicationData) {
        this.applicationData = applicationData;
    }
}
