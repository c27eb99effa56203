/*
 * Drives the client's flows (activation, notification registration, password change, and local and
 * remote authentication and transactions) as chains of steps. A step either works the user's two
 * digipasses through DigipassFacade, or hands a JSON command to the app through a step-complete
 * callback and parks the next step in a single pending slot. The app feeds the server's answers
 * back through execute, which routes server errors, server-pushed remote requests and the awaited
 * answer. The setters must run before initialize, which registers the shared ClientContext; each
 * flow sets its session key there before opening a digipass. Device data is cached and attached to
 * commands.
 */
package com.cyvevex.orchestration.client.obfuscated;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.j;
import com.cyvevex.digipass.sdk.obfuscated.q;
import com.cyvevex.orchestration.client.Orchestrator;
import com.cyvevex.orchestration.client.authentication.UserAuthenticationCallback;
import com.cyvevex.orchestration.client.cddc.CDDCDataFeeder;
import com.cyvevex.orchestration.client.cddc.CDDCMessage;
import com.cyvevex.orchestration.client.cddc.CDDCMessageParams;
import com.cyvevex.orchestration.client.cddc.CDDCParams;
import com.cyvevex.orchestration.client.errors.OrchestrationErrorCallback;
import com.cyvevex.orchestration.client.errors.OrchestrationErrorCodes;
import com.cyvevex.orchestration.client.errors.OrchestrationWarningCallback;
import com.cyvevex.orchestration.client.errors.OrchestrationWarningCodes;
import com.cyvevex.orchestration.client.flows.activation.ActivationParams;
import com.cyvevex.orchestration.client.flows.change_password.ChangePasswordParams;
import com.cyvevex.orchestration.client.flows.local_authentication.LocalAuthenticationParams;
import com.cyvevex.orchestration.client.flows.local_transaction.LocalTransactionParams;
import com.cyvevex.orchestration.client.flows.notification.NotificationRegistrationParams;
import com.cyvevex.orchestration.client.flows.remote_authentication.RemoteAuthenticationCallback;
import com.cyvevex.orchestration.client.flows.remote_transaction.RemoteTransactionCallback;
import com.cyvevex.orchestration.client.internal.cddc.exceptions.OCDDCException;
import com.cyvevex.orchestration.client.internal.digipass.DigipassChannel;
import com.cyvevex.orchestration.client.internal.digipass.DigipassFacade;
import com.cyvevex.orchestration.client.internal.digipass.DigipassUserManager;
import com.cyvevex.orchestration.client.user.OrchestrationUser;
import com.cyvevex.orchestration.client.user.UserManager;
import com.cyvevex.orchestration.client.utils.ActivityProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

/**
 * The orchestration client: runs each flow through the user's digipasses, exchanging JSON commands
 * with the server through the app.
 */
public class OrchestrationClient implements Orchestrator {

    /**
     * Digit count for every OTP and signature the flows generate; it also sits inside
     * PASSWORD_RULES, so changing it changes the rule vector too.
     */
    private static final int RESPONSE_LENGTH = 8;
    /**
     * checkActivation requires exactly this many characters, all of them digits, with the last one
     * acting as the check digit.
     */
    private static final int ACTIVATION_PASSWORD_LENGTH = 10;
    /**
     * String.matches tests the whole identifier, so "user.01@site" passes, while "user 01" fails
     * on the space and a 65-character identifier fails on length.
     */
    private static final String USER_ID_FORMAT = "[A-Za-z0-9._@-]{1,64}";
    /** Password rules in the engine's static vector form: 6 to 16 characters, weak ones refused. */
    private static final byte[] PASSWORD_RULES = {1, 1, RESPONSE_LENGTH, 6, 16, 3, 1};

    /**
     * Salt for deriving the session key from the user's password.
     */
    private String digipassSalt;
    /**
     * Handed to ClientContext as the storage secret, and only read by initialize.
     */
    private String storageSalt;
    private Context context;
    private ActivityProvider activityProvider;
    /**
     * Filled in by user() for any user whose domain is null.
     */
    private String defaultDomain;
    private CDDCParams cddcParams;
    private OrchestrationErrorCallback errorCallback;
    private OrchestrationWarningCallback warningCallback;
    private UserAuthenticationCallback userAuthenticationCallback;
    private UserAuthenticationCallback.UserAuthentication[] userAuthentications;
    private RemoteAuthenticationCallback remoteAuthenticationCallback;
    private RemoteTransactionCallback remoteTransactionCallback;

    /**
     * Shared by the facade and the user manager; initialize registers the ClientContext in it
     * under the facade's class name.
     */
    private final ServiceLocator serviceLocator = new ServiceLocator();
    private final DigipassFacade digipassFacade = new DigipassFacade();
    private final CDDCDataFeeder cddcDataFeeder = new CDDCDataFeeder();
    /**
     * Built by initialize; each flow writes its session key here before asking the facade for a
     * digipass, so the key in place is whichever flow set it last.
     */
    private ClientContext clientContext;
    private DigipassUserManager userManager;
    /**
     * Cached device data and its collection time in milliseconds; cddc() collects again once the
     * cache is older than the refresh duration.
     */
    private JSONObject cddcData;
    private long cddcTime;
    /** The step the server's next answer continues, the action it waits for and the flow's error code. */
    private Step pendingStep;
    /**
     * Only one step waits at a time, because each send overwrites this slot. A second flow started
     * before the first one's answer arrives drops the first continuation, and execute then reports
     * that answer as an unknown action.
     */
    private String pendingAction;
    private int pendingErrorCode;

    /** Part of a flow, failing with its flow's error code. */
    private interface Step {
        void run(JSONObject answer) throws Exception;
    }

    /** Part of a flow that runs in a session. */
    private interface SessionStep {
        void run(byte[] sessionKey) throws Exception;
    }

    /**
     * Read on every key derivation, so a change applies to the next password entered.
     */
    public void setDigipassSalt(String digipassSalt) {
        this.digipassSalt = digipassSalt;
    }

    /**
     * Only read by initialize; setting it later leaves the ClientContext already built unchanged.
     */
    public void setStorageSalt(String storageSalt) {
        this.storageSalt = storageSalt;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public void setCDDCParams(CDDCParams cddcParams) {
        this.cddcParams = cddcParams;
    }

    @Override
    public void setErrorCallback(OrchestrationErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void setWarningCallback(OrchestrationWarningCallback warningCallback) {
        this.warningCallback = warningCallback;
    }

    @Override
    public void setUserAuthenticationCallback(@NonNull UserAuthenticationCallback userAuthenticationCallback, UserAuthenticationCallback.UserAuthentication[] userAuthentications) {
        this.userAuthenticationCallback = userAuthenticationCallback;
        this.userAuthentications = userAuthentications;
    }

    @Override
    public void setRemoteAuthCallback(@NonNull RemoteAuthenticationCallback remoteAuthenticationCallback) {
        this.remoteAuthenticationCallback = remoteAuthenticationCallback;
    }

    @Override
    public void setRemoteTranCallback(@NonNull RemoteTransactionCallback remoteTransactionCallback) {
        this.remoteTransactionCallback = remoteTransactionCallback;
    }

    /** Sets up the digipass storage and the user manager, then collects the device data. */
    public void initialize() throws OCDDCException {
        // Must come after setContext and setStorageSalt, since both values are captured here. The
        // context is registered before the user manager is built with the same locator.
        clientContext = new ClientContext(context, storageSalt);
        serviceLocator.register(DigipassFacade.class.getName(), clientContext);
        // Without a context, no user manager is built and getUserManager returns null. collectCDDC
        // then fails on the null context, and initialize throws OCDDCException.
        userManager = context == null ? null : new DigipassUserManager(context, digipassFacade, serviceLocator, this::user);
        collectCDDC();
    }

    @Override
    public UserManager getUserManager() {
        return userManager;
    }

    @Override
    public CDDCDataFeeder getCDDCDataFeeder() {
        return cddcDataFeeder;
    }

    // ---- delivery and reports

    private void deliver(Runnable callback) {
        // Callbacks go to the current activity's UI thread when there is one. Otherwise they run
        // at once on the caller's thread, so the app can re-enter execute before deliver returns.
        final Activity activity = activityProvider == null ? null : activityProvider.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(callback);
        } else {
            callback.run();
        }
    }

    /**
     * Dropped without notice when no error callback is set; warn behaves the same way.
     */
    private void error(int errorCode, Throwable cause) {
        if (errorCallback != null) {
            deliver(() -> errorCallback.onErrorReceived(errorCode, cause));
        }
    }

    private void warn(int warningCode) {
        if (warningCallback != null) {
            deliver(() -> warningCallback.onWarningReceived(warningCode));
        }
    }

    /** Runs a step, reporting its failure with the flow's error code. */
    private void run(int errorCode, JSONObject answer, Step step) {
        // Catches every Exception the step throws, including JSON errors and runtime failures, and
        // reports it with the given flow code rather than rethrowing.
        try {
            step.run(answer);
        } catch (Exception e) {
            error(errorCode, e);
        }
    }

    /** Hands a command to the app for the server; the answer with the awaited action goes on with the next step. */
    private void send(Consumer<String> stepComplete, JSONObject command, String awaitedAction, int errorCode, Step next) {
        // The pending slot is filled before the command is delivered, so an app that answers
        // synchronously inside stepComplete by calling execute already finds the step waiting.
        pendingStep = next;
        pendingAction = awaitedAction;
        pendingErrorCode = errorCode;
        deliver(() -> stepComplete.accept(command.toString()));
    }

    private OrchestrationUser user(OrchestrationUser user) {
        // Returns the same user when it has a domain; otherwise returns a copy in defaultDomain,
        // which may itself be null.
        return user.getDomain() != null ? user : new OrchestrationUser(user.getUserIdentifier(), defaultDomain);
    }

    /** A command for the server that names its user. */
    private static JSONObject userCommand(String action, OrchestrationUser user) throws JSONException {
        // org.json's put removes the key when the value is null, so a user without a domain yields
        // a command with no domain field.
        return new JSONObject().put("action", action).put("userId", user.getUserIdentifier()).put("domain", user.getDomain());
    }

    // ---- user authentication

    private byte[] sessionKey(CharSequence password) {
        final byte[] bytes = password.toString().getBytes(StandardCharsets.UTF_8);
        // The salt is read at each call, and the password enters as UTF-8 bytes.
        final byte[] key = q.deriveKey(bytes, null, (digipassSalt == null ? "" : digipassSalt).getBytes(StandardCharsets.UTF_8), 1000);
        q.g(bytes);
        return key;
    }

    private static int passwordRule(CharSequence password) {
        final byte[] bytes = password == null ? null : password.toString().getBytes();
        // Zero means the password meets PASSWORD_RULES. A null password goes in as null bytes with
        // length 0. Nonzero engine codes are shifted into the orchestration range: an engine code
        // two past its PASSWORD_NULL becomes OrchestrationErrorCodes.PASSWORD_NULL plus two.
        final int rule = q.checkPassword(PASSWORD_RULES, bytes, password == null ? 0 : password.length());
        q.g(bytes);
        // the engine's codes stand in the order of PASSWORD_NULL to PASSWORD_WEAK
        return rule == 0 ? 0 : rule - j.PASSWORD_NULL + OrchestrationErrorCodes.PASSWORD_NULL;
    }

    /** Asks the user for the password, or a new one, and goes on in the session of its key. */
    private void authenticate(boolean newPassword, int errorCode, SessionStep next) {
        // A password is asked for only when a callback is set and the allowed list is absent or
        // includes PASSWORD. With no callback, or a list without PASSWORD, the flow goes straight
        // on with the key derived from an empty password.
        final boolean asksPassword = userAuthenticationCallback != null && (userAuthentications == null
                || Arrays.asList(userAuthentications).contains(UserAuthenticationCallback.UserAuthentication.PASSWORD));
        if (!asksPassword) {
            run(errorCode, null, answer -> next.run(sessionKey("")));
            return;
        }
        // The flow pauses here until the app calls back; an abort reports the flow's error code.
        deliver(() -> userAuthenticationCallback.onUserAuthenticationRequired(newPassword, new UserAuthenticationCallback.UserAuthenticationInputCallback() {
            @Override
            public void onUserAuthenticationInput(CharSequence password) {
                // A new password must pass the rule check, and its rule code is reported instead
                // of the flow code. An existing password is only checked for null here before key
                // derivation.
                final int rule = newPassword ? passwordRule(password) : password == null ? OrchestrationErrorCodes.PASSWORD_NULL : 0;
                if (rule != 0) {
                    // A refused password ends the flow: nothing asks again, and any pending server
                    // step stays as it was.
                    error(rule, null);
                } else {
                    run(errorCode, null, answer -> next.run(sessionKey(password)));
                }
            }

            @Override
            public void onUserAuthenticationAborted() {
                error(errorCode, null);
            }
        }));
    }

    /** Opens the user's digipasses in a session. */
    private DigipassFacade.TransactionDigipass transactionDigipass(OrchestrationUser user, byte[] sessionKey) {
        // The facade takes no key parameter, so the key reaches it through the shared
        // ClientContext; each opener sets the key right before the lookup.
        clientContext.setSessionKey(sessionKey);
        return digipassFacade.getTransactionDigipass(user, serviceLocator);
    }

    private DigipassFacade.ChallengeDigipass challengeDigipass(OrchestrationUser user, byte[] sessionKey) {
        clientContext.setSessionKey(sessionKey);
        return digipassFacade.getChallengeDigipass(user, serviceLocator);
    }

    /** The response, or null after reporting the digipass's refusal. */
    private String result(DigipassResponse response) {
        // A nonzero return code is reported as the error code itself, not as the flow's code.
        if (response.getReturnCode() != 0) {
            error(response.getReturnCode(), null);
        }
        return response.getResponse();
    }

    // ---- flows

    private static int checkActivation(String userIdentifier, String activationPassword) {
        // The checks run in this order so each input gets its most specific code; an empty
        // identifier gets USER_ID_NULL_OR_EMPTY rather than the format error.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            return OrchestrationErrorCodes.USER_ID_NULL_OR_EMPTY;
        }
        if (!userIdentifier.matches(USER_ID_FORMAT)) {
            return OrchestrationErrorCodes.USER_ID_WRONG_FORMAT;
        }
        if (activationPassword == null || activationPassword.isEmpty()) {
            return OrchestrationErrorCodes.ACTIVATION_PASSWORD_NULL_OR_EMPTY;
        }
        if (activationPassword.length() != ACTIVATION_PASSWORD_LENGTH) {
            return OrchestrationErrorCodes.ACTIVATION_PASSWORD_WRONG_LENGTH;
        }
        // Luhn check starting from the rightmost digit. For "1234567897" the terms are 7, 9, 8, 5,
        // 6, 1, 4, 6, 2, 2, which sum to 50, so it passes; any non-digit fails as a checksum
        // error.
        int sum = 0;
        for (int i = 0; i < ACTIVATION_PASSWORD_LENGTH; i++) {
            int digit = activationPassword.charAt(ACTIVATION_PASSWORD_LENGTH - 1 - i) - '0';
            if (digit < 0 || digit > 9) {
                return OrchestrationErrorCodes.ACTIVATION_PASSWORD_WRONG_CHECKSUM;
            }
            // Digits at odd distances from the right are doubled, and 9 is subtracted when the
            // result passes 9: 7 becomes 14 - 9 = 5, and 3 becomes 6.
            digit = i % 2 == 1 ? digit * 2 - (digit > 4 ? 9 : 0) : digit;
            sum += digit;
        }
        return sum % 10 == 0 ? 0 : OrchestrationErrorCodes.ACTIVATION_PASSWORD_WRONG_CHECKSUM;
    }

    @Override
    public void startActivation(@NonNull ActivationParams activationParams) {
        final OrchestrationUser user = user(activationParams.getOrchestrationUser());
        // Validated before any command is sent, so a malformed identifier or activation password
        // never reaches the server.
        final int check = checkActivation(user.getUserIdentifier(), activationParams.getActivationPassword());
        if (check != 0) {
            error(check, null);
            return;
        }
        // The method reference binds the callback now, so a null callback throws
        // NullPointerException to the caller; this line sits outside run.
        final Consumer<String> stepComplete = activationParams.getCallback()::onActivationStepComplete;
        // The first command carries the device data; a failure while collecting it again is
        // reported as ACTIVATION_ERROR.
        run(OrchestrationErrorCodes.ACTIVATION_ERROR, null, none -> send(stepComplete,
                userCommand("activation", user).put("cddc", cddc()),
                "activationData", OrchestrationErrorCodes.ACTIVATION_ERROR, data -> {
                    // The activationData answer must hold the nonce, two serials and two hex
                    // seeds; a missing field throws JSONException, which execute's run reports as
                    // ACTIVATION_ERROR.
                    final String nonce = data.getString("nonce");
                    final String[] serials = {data.getString("transactionSerial"), data.getString("challengeSerial")};
                    final byte[][] seeds = new byte[2][];
                    // Index 0 is the transaction digipass and index 1 the challenge digipass, here
                    // and in the loop below, so serials, seeds and response field names must keep
                    // that order.
                    for (int i = 0; i < 2; i++) {
                        seeds[i] = q.decrypt(q.activationKey(serials[i], activationParams.getActivationPassword(), nonce),
                                q.unhex(data.getString(i == 0 ? "transactionSeed" : "challengeSeed")));
                        // Both seeds are opened before the user is asked for a new password, so a
                        // wrong activation password fails without a prompt.
                        if (seeds[i] == null) {
                            throw new IllegalStateException("activation data does not open with the activation password");
                        }
                    }
                    // The key of the new password becomes the session key that both digipasses are
                    // opened and set up with.
                    authenticate(true, OrchestrationErrorCodes.ACTIVATION_ERROR, sessionKey -> {
                        final DigipassFacade.Digipass[] digipasses = {transactionDigipass(user, sessionKey), challengeDigipass(user, sessionKey)};
                        final JSONObject confirmation = userCommand("activationConfirmation", user);
                        for (int i = 0; i < 2; i++) {
                            ((DigipassChannel) digipasses[i]).setSerialNumber(serials[i]);
                            digipasses[i].setSeed(seeds[i]);
                            q.g(seeds[i]);
                            // Each digipass starts at sequence 0 with status ACTIVATED, then
                            // computes a response over the server's nonce for the confirmation.
                            digipasses[i].setSequenceNumber(0);
                            digipasses[i].setStatus(DigipassFacade.Digipass.DigipassStatus.ACTIVATED);
                            confirmation.put(i == 0 ? "transactionResponse" : "challengeResponse", digipasses[i].computeResponse(nonce));
                        }
                        // The user is added locally before the server confirms; the status only
                        // moves to POSTACTIVATED after the server answers success.
                        userManager.addUser(user);
                        send(stepComplete, confirmation, "success", OrchestrationErrorCodes.ACTIVATION_ERROR, ok -> {
                            for (DigipassFacade.Digipass digipass : digipasses) {
                                digipass.setStatus(DigipassFacade.Digipass.DigipassStatus.POSTACTIVATED);
                            }
                            deliver(activationParams.getCallback()::onActivationSuccess);
                        });
                    });
                }));
    }

    @Override
    public void startNotificationRegistration(@NonNull NotificationRegistrationParams params) {
        final OrchestrationUser user = user(params.getOrchestrationUser());
        run(OrchestrationErrorCodes.NOTIFICATION_REGISTRATION_ERROR, null, none -> {
            // No password is asked for here, so the digipass opens with the session key already in
            // ClientContext.
            final SecureChannelMessage message = digipassFacade.getTransactionDigipass(user, serviceLocator)
                    .createSecureChannelMessage(SecureChannelMessage.PROTECTION_ENCRYPTED, params.getNotificationIdentifier(), (byte) 1);
            send(params.getCallback()::onNotificationRegistrationStepComplete,
                    userCommand("notificationRegistration", user).put("message", message.getRawData()),
                    "success", OrchestrationErrorCodes.NOTIFICATION_REGISTRATION_ERROR, ok -> deliver(params.getCallback()::onNotificationRegistrationSuccess));
        });
    }

    @Override
    public void startChangePassword(@NonNull ChangePasswordParams params) {
        final OrchestrationUser user = user(params.getOrchestrationUser());
        // The old password is checked by having the challenge digipass produce a response; a
        // refusal ends the flow after result has reported it.
        authenticate(false, OrchestrationErrorCodes.CHANGE_PASSWORD_ERROR, oldKey -> {
            if (result(challengeDigipass(user, oldKey).generateChallengeResponse(RESPONSE_LENGTH)) == null) {
                return;
            }
            authenticate(true, OrchestrationErrorCodes.CHANGE_PASSWORD_ERROR, newKey -> {
                // Both digipasses are opened with the old key and then given the new key, whose
                // rule check authenticate has already passed.
                transactionDigipass(user, oldKey).setSecretKey(newKey);
                challengeDigipass(user, oldKey).setSecretKey(newKey);
                deliver(params.getCallback()::onChangePasswordSuccess);
            });
        });
    }

    @Override
    public void startLocalAuthentication(@NonNull LocalAuthenticationParams params) {
        final OrchestrationUser user = user(params.getOrchestrationUser());
        authenticate(false, OrchestrationErrorCodes.LOCAL_AUTHENTICATION_ERROR, sessionKey -> {
            // Only a non-null OTP reaches the app; result has already reported any refusal.
            final String otp = result(challengeDigipass(user, sessionKey).generateChallengeResponse(RESPONSE_LENGTH));
            if (otp != null) {
                deliver(() -> params.getCallback().onLocalAuthenticationSuccess(otp));
            }
        });
    }

    @Override
    public void startLocalTransaction(@NonNull LocalTransactionParams params) {
        final OrchestrationUser user = user(params.getOrchestrationUser());
        authenticate(false, OrchestrationErrorCodes.LOCAL_TRANSACTION_ERROR, sessionKey -> {
            // The signature covers the data fields with an empty challenge.
            final String signature = result(transactionDigipass(user, sessionKey).generateSignatureWithFields("", RESPONSE_LENGTH, params.getDataToSign()));
            if (signature != null) {
                deliver(() -> params.getCallback().onLocalTransactionSuccess(signature));
            }
        });
    }

    /** A remote request: the app approves, then the user's digipass answers it, or the server is told of the denial. */
    private void remote(JSONObject command, boolean transaction) throws JSONException {
        // A request without a domain falls back to defaultDomain through user(). A missing userId
        // or challenge throws JSONException, which execute reports with the flow code.
        final OrchestrationUser user = user(new OrchestrationUser(command.getString("userId"), command.optString("domain", null)));
        final String challenge = command.getString("challenge");
        // For authentication, the challenge doubles as the data shown to the user.
        final String data = transaction ? command.getString("data") : challenge;
        final String flow = transaction ? "remoteTransaction" : "remoteAuthentication";
        final int errorCode = transaction ? OrchestrationErrorCodes.REMOTE_TRANSACTION_ERROR : OrchestrationErrorCodes.REMOTE_AUTHENTICATION_ERROR;
        // Only the chosen branch's method reference is evaluated, so only the callback of the
        // requested kind must be set. A null one throws NullPointerException, which execute's run
        // reports with the flow code.
        final Consumer<String> stepComplete = transaction ? remoteTransactionCallback::onRemoteTransactionStepComplete : remoteAuthenticationCallback::onRemoteAuthenticationStepComplete;
        final Runnable success = transaction ? remoteTransactionCallback::onRemoteTransactionSuccess : remoteAuthenticationCallback::onRemoteAuthenticationSuccess;
        final Consumer<Boolean> approval = approved -> run(errorCode, null, none -> {
            if (!approved) {
                // A denial awaits no answer: the pending slot is set to null, which also drops any
                // step an earlier flow was waiting on.
                send(stepComplete, userCommand(flow + "Denied", user), null, errorCode, null);
                return;
            }
            authenticate(false, errorCode, sessionKey -> {
                final String response;
                if (transaction) {
                    final DigipassFacade.TransactionDigipass digipass = transactionDigipass(user, sessionKey);
                    response = result(digipass.generateSignatureWithData(challenge, RESPONSE_LENGTH, data));
                    if (response != null) {
                        // The transaction is stored under the SHA-256 hex of its data, and only
                        // after a signature was produced.
                        digipass.storeTransaction(HashUtils.hash(data), challenge);
                    }
                } else {
                    response = result(challengeDigipass(user, sessionKey).generateChallengeResponseWithData(RESPONSE_LENGTH, challenge));
                }
                if (response != null) {
                    send(stepComplete, userCommand(flow + "Response", user).put("response", response), "success", errorCode, ok -> deliver(success));
                }
            });
        });
        // Nothing more happens until the app calls approval with the user's choice.
        if (transaction) {
            deliver(() -> remoteTransactionCallback.onRemoteTransactionApprovalRequest(user.getUserIdentifier(), data, approval));
        } else {
            deliver(() -> remoteAuthenticationCallback.onRemoteAuthenticationApprovalRequest(user.getUserIdentifier(), challenge, approval));
        }
    }

    @Override
    public void execute(@NonNull String command) {
        final JSONObject json;
        final String action;
        try {
            json = new JSONObject(command);
            action = json.getString("action");
        } catch (JSONException e) {
            error(OrchestrationErrorCodes.COMMAND_PARSING_ERROR, e);
            return;
        }
        // Captured before any branch, so the match below uses the step that was pending when this
        // command arrived.
        final Step step = pendingStep;
        // A server error clears the awaited step, ending whichever flow was waiting; the message
        // text travels in the exception.
        if (action.equals("error")) {
            pendingStep = null;
            error(OrchestrationErrorCodes.ERROR_RESPONSE_ERROR, new IllegalStateException(json.optString("message")));
        } else if (action.equals("remoteAuthentication") || action.equals("remoteTransaction")) {
            // Server-pushed remote requests are handled even while a flow awaits an answer; they
            // leave the pending step alone until the remote flow itself sends.
            final boolean transaction = action.equals("remoteTransaction");
            run(transaction ? OrchestrationErrorCodes.REMOTE_TRANSACTION_ERROR : OrchestrationErrorCodes.REMOTE_AUTHENTICATION_ERROR, json, answer -> remote(answer, transaction));
        } else if (step != null && action.equals(pendingAction)) {
            // Cleared before the step runs, so a step that sends again can park its successor
            // without having it overwritten afterwards.
            pendingStep = null;
            run(pendingErrorCode, json, step);
        } else {
            // Also reached when an answer arrives with no step waiting, or with an action other
            // than the awaited one.
            error(OrchestrationErrorCodes.COMMAND_PARSING_ERROR, new IllegalArgumentException("unknown action " + action));
        }
    }

    // ---- device data

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Collects the device data, with the optional fields asked for. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    private void collectCDDC() throws OCDDCException {
        try {
            // The base fields are always collected. For each optional field, a missing permission
            // gives a warning and leaves the field out, while collection goes on.
            final JSONObject data = new JSONObject().put("platform", "Android").put("osVersion", Build.VERSION.RELEASE).put("model", Build.MODEL)
                    .put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .put("locale", Locale.getDefault().toString()).put("timeZone", TimeZone.getDefault().getID());
            final OrchestrationUser user = cddcParams == null ? null : cddcParams.getOrchestrationUser();
            if (user != null) {
                // The domain goes through user(), so a user without a domain is recorded with
                // defaultDomain.
                data.put("userId", user.getUserIdentifier()).put("domain", user(user).getDomain());
            }
            final Set<CDDCParams.OptionalRetrievableFields> fields = cddcParams == null ? null : cddcParams.getOptionalRetrievableFields();
            if (fields != null && fields.contains(CDDCParams.OptionalRetrievableFields.WiFi)) {
                if (granted(Manifest.permission.ACCESS_WIFI_STATE)) {
                    final WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    data.put("wifi", new JSONObject().put("ssid", wifi.getSSID()).put("bssid", wifi.getBSSID()));
                } else {
                    warn(OrchestrationWarningCodes.MISSING_WIFI_PERMISSION);
                }
            }
            if (fields != null && fields.contains(CDDCParams.OptionalRetrievableFields.Bluetooth)) {
                // From SDK level S on, Bluetooth access is checked with BLUETOOTH_CONNECT; earlier
                // levels check BLUETOOTH.
                if (granted(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH)) {
                    final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    // A device without an adapter reports enabled as false and no name, since
                    // org.json drops the null value.
                    data.put("bluetooth", new JSONObject().put("enabled", adapter != null && adapter.isEnabled()).put("name", adapter == null ? null : adapter.getName()));
                } else {
                    warn(OrchestrationWarningCodes.MISSING_BLUETOOTH_PERMISSION);
                }
            }
            if (fields != null && fields.contains(CDDCParams.OptionalRetrievableFields.Geolocation)) {
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Only the network provider's last known fix is read and no new one is
                    // requested, so a device with no cached fix gets LOCATION_UNAVAILABLE.
                    final Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null) {
                        warn(OrchestrationWarningCodes.LOCATION_UNAVAILABLE);
                    } else {
                        data.put("location", new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude()));
                    }
                } else {
                    warn(OrchestrationWarningCodes.MISSING_LOCATION_PERMISSION);
                }
            }
            // The cache and its time are replaced only after every field is gathered, so a failure
            // keeps the previous data.
            cddcData = data;
            cddcTime = System.currentTimeMillis();
        } catch (JSONException | RuntimeException e) {
            // Runtime failures, such as a missing system service, are wrapped too, so callers see
            // only OCDDCException.
            throw new OCDDCException(e);
        }
    }

    /** The device data, collected again when older than the refresh duration, with the fed IP address. */
    private JSONObject cddc() throws OCDDCException, JSONException {
        // Without params the refresh is 60 s, which is 60000 ms, so data collected at time t is
        // reused until t + 60000 ms. refresh is a long, so the product stays out of int overflow.
        final long refresh = cddcParams == null ? 60 : cddcParams.getRefreshDurationSeconds();
        if (cddcData == null || System.currentTimeMillis() - cddcTime > refresh * 1000) {
            collectCDDC();
        }
        // Copied by parsing again, so the IP address goes into a fresh object on each call and
        // never enters the cache; a null IP leaves the field out.
        return new JSONObject(cddcData.toString()).put("ipAddress", cddcDataFeeder.getIpAddress());
    }

    @Override
    public CDDCMessage getCDDCMessage(CDDCMessageParams cddcMessageParams) {
        try {
            // Collecting the data again may fail; the catch below reports that as UNKNOWN_ERROR.
            final String message = new JSONObject().put("event", cddcMessageParams.getEventName())
                    .put("applicationData", cddcMessageParams.getApplicationData()).put("cddc", cddc()).toString();
            if (!cddcMessageParams.isEncrypted()) {
                return new CDDCMessage(message);
            }
            // Encrypted messages go through the user's transaction digipass, opened with whatever
            // session key ClientContext holds.
            return new CDDCMessage(digipassFacade.getTransactionDigipass(user(cddcMessageParams.getOrchestrationUser()), serviceLocator)
                    .createSecureChannelMessage(SecureChannelMessage.PROTECTION_ENCRYPTED, message, (byte) 1).getRawData());
        } catch (Exception e) {
            // Every failure, including a null params object, is reported as UNKNOWN_ERROR, and the
            // caller gets null.
            error(OrchestrationErrorCodes.UNKNOWN_ERROR, e);
            return null;
        }
    }
}
