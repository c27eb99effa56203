package com.cyvevex.orchestration.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyvevex.orchestration.client.authentication.UserAuthenticationCallback;
import com.cyvevex.orchestration.client.cddc.CDDCDataFeeder;
import com.cyvevex.orchestration.client.cddc.CDDCMessage;
import com.cyvevex.orchestration.client.cddc.CDDCMessageParams;
import com.cyvevex.orchestration.client.cddc.CDDCParams;
import com.cyvevex.orchestration.client.errors.OrchestrationErrorCallback;
import com.cyvevex.orchestration.client.errors.OrchestrationWarningCallback;
import com.cyvevex.orchestration.client.flows.activation.ActivationParams;
import com.cyvevex.orchestration.client.flows.change_password.ChangePasswordParams;
import com.cyvevex.orchestration.client.flows.local_authentication.LocalAuthenticationParams;
import com.cyvevex.orchestration.client.flows.local_transaction.LocalTransactionParams;
import com.cyvevex.orchestration.client.flows.notification.NotificationRegistrationParams;
import com.cyvevex.orchestration.client.flows.remote_authentication.RemoteAuthenticationCallback;
import com.cyvevex.orchestration.client.flows.remote_transaction.RemoteTransactionCallback;
import com.cyvevex.orchestration.client.internal.cddc.exceptions.OCDDCException;
import com.cyvevex.orchestration.client.obfuscated.OrchestrationClient;
import com.cyvevex.orchestration.client.user.UserManager;
import com.cyvevex.orchestration.client.utils.ActivityProvider;

/**
 * Orchestrator interface.
 */
public interface Orchestrator {

    /**
     * VERSION is a compile-time constant, so Java inlines it into calling classes. Changing it
     * only takes effect in callers once they are recompiled.
     */
    String VERSION = "5.5.1";

    /**
     * Executes an orchestration command.
     *
     * @param command the command to be executed.
     */
    void execute(@NonNull String command);

    /**
     * Starts an activation flow.
     *
     * @param activationParams activation flow parameters.
     */
    void startActivation(@NonNull ActivationParams activationParams);

    /**
     * Starts a notification registration flow.
     *
     * @param notificationRegistrationParams notification registration flow parameters.
     */
    void startNotificationRegistration(@NonNull NotificationRegistrationParams notificationRegistrationParams);

    /**
     * Starts a change password flow.
     *
     * @param changePasswordParams change password flow parameters.
     */
    void startChangePassword(@NonNull ChangePasswordParams changePasswordParams);

    /**
     * Starts a local authentication flow.
     *
     * @param localAuthenticationParams local authentication flow parameters.
     */
    void startLocalAuthentication(@NonNull LocalAuthenticationParams localAuthenticationParams);

    /**
     * Starts a local transaction flow.
     *
     * @param localTransactionParams local transaction flow parameters.
     */
    void startLocalTransaction(@NonNull LocalTransactionParams localTransactionParams);

    /**
     * Gets the {@link UserManager}.
     *
     * @return the {@link UserManager}.
     */
    UserManager getUserManager();

    /**
     * Gets the {@link CDDCDataFeeder}.
     *
     * @return the {@link CDDCDataFeeder}.
     */
    CDDCDataFeeder getCDDCDataFeeder();

    /**
     * Builds the {@link CDDCMessage} which contains the orchestration client data.
     *
     * @param cddcMessageParams the parameters with which to build the message.
     * @return the message which contains the orchestration client data.
     */
    CDDCMessage getCDDCMessage(CDDCMessageParams cddcMessageParams);

    /**
     * Sets the remote authentication callback to be notified when a remote authentication request has been received.
     *
     * @param remoteAuthenticationCallback the callback to be notified.
     */
    void setRemoteAuthCallback(@NonNull RemoteAuthenticationCallback remoteAuthenticationCallback);

    /**
     * Sets the remote transaction callback to be notified when a remote transaction request has been received.
     *
     * @param remoteTransactionCallback the callback to be notified.
     */
    void setRemoteTranCallback(@NonNull RemoteTransactionCallback remoteTransactionCallback);

    /**
     * Sets the error callback to be notified when an error has been encountered.
     *
     * @param errorCallback the callback to be notified.
     */
    void setErrorCallback(@NonNull OrchestrationErrorCallback errorCallback);

    /**
     * Sets a warning callback.
     *
     * @param warningCallback the callback to be notified.
     */
    void setWarningCallback(OrchestrationWarningCallback warningCallback);

    /**
     * Sets the callback that authenticates the user, together with the enabled user authentication mechanisms.
     *
     * @param userAuthenticationCallback the user callback.
     * @param userAuthentications        the enabled authentication mechanisms.
     */
    void setUserAuthenticationCallback(@NonNull UserAuthenticationCallback userAuthenticationCallback,
                                       UserAuthenticationCallback.UserAuthentication[] userAuthentications);

    /**
     * Fluent builder for the client. Every setter is optional and none validates its input, so any
     * field left unset reaches the client as null.
     */
    class Builder {

        private String digipassSalt;
        private String storageSalt;
        private Context context;
        private ActivityProvider activityProvider;
        private String defaultDomain;
        private CDDCParams cddcParams;
        private OrchestrationErrorCallback errorCallback;
        private OrchestrationWarningCallback warningCallback;

        /**
         * Each call creates a new client. Setting a builder field again later reassigns only the
         * builder's field, so clients built earlier keep the values they were given.
         */
        public Orchestrator build() {
            final OrchestrationClient orchestrationClient = new OrchestrationClient();

            // All configuration is pushed before initialize() below, so initialization sees the
            // values set on this builder.
            orchestrationClient.setDigipassSalt(digipassSalt);
            orchestrationClient.setStorageSalt(storageSalt);
            orchestrationClient.setContext(context);
            orchestrationClient.setActivityProvider(activityProvider);
            orchestrationClient.setDefaultDomain(defaultDomain);
            orchestrationClient.setCDDCParams(cddcParams);
            orchestrationClient.setErrorCallback(errorCallback);
            orchestrationClient.setWarningCallback(warningCallback);

            // We can ignore a potential OCDDCException exception.
            try {
                // Only OCDDCException is caught here. Any other exception thrown by initialize()
                // propagates out of build() and no instance is returned.
                orchestrationClient.initialize();
            } catch (final OCDDCException ignored) {
            }

            // Reached even when initialize() threw OCDDCException, so callers get a client whose
            // CDDC setup may not have completed.
            return orchestrationClient;
        }

        /**
         * Setters return this for chaining. Calling one twice keeps only the last value.
         */
        public Builder setDigipassSalt(String digipassSalt) {
            this.digipassSalt = digipassSalt;
            return this;
        }

        public Builder setStorageSalt(String storageSalt) {
            this.storageSalt = storageSalt;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setActivityProvider(ActivityProvider activityProvider) {
            this.activityProvider = activityProvider;
            return this;
        }

        public Builder setDefaultDomain(String defaultDomain) {
            this.defaultDomain = defaultDomain;
            return this;
        }

        public Builder setCDDCParams(CDDCParams cddcParams) {
            this.cddcParams = cddcParams;
            return this;
        }

        public Builder setErrorCallback(OrchestrationErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public Builder setWarningCallback(OrchestrationWarningCallback warningCallback) {
            this.warningCallback = warningCallback;
            return this;
        }
    }
}
