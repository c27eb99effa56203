/*
 * Drives the Orchestrator through its flows under Robolectric, with a Server object from the
 * standin package answering each command the client sends. Every test builds its client through
 * build, which records error and warning codes in lists and answers each password prompt from the
 * passwords queue. relay, and the proxy that remoteCallback makes, pass each outgoing command to
 * the Server and feed its answer back through execute, so a whole flow finishes inside the start
 * call. Tests then check the recorded codes, the events list and what the Server accepts.
 */
package com.cyvevex.orchestration.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.cyvevex.orchestration.client.authentication.UserAuthenticationCallback.UserAuthentication;
import com.cyvevex.orchestration.client.cddc.CDDCDataFeeder;
import com.cyvevex.orchestration.client.cddc.CDDCMessageParams;
import com.cyvevex.orchestration.client.cddc.CDDCParams;
import com.cyvevex.orchestration.client.flows.activation.ActivationCallback;
import com.cyvevex.orchestration.client.flows.activation.ActivationParams;
import com.cyvevex.orchestration.client.flows.change_password.ChangePasswordParams;
import com.cyvevex.orchestration.client.flows.local_authentication.LocalAuthenticationParams;
import com.cyvevex.orchestration.client.flows.local_transaction.LocalTransactionParams;
import com.cyvevex.orchestration.client.flows.notification.NotificationRegistrationCallback;
import com.cyvevex.orchestration.client.flows.notification.NotificationRegistrationParams;
import com.cyvevex.orchestration.client.flows.remote_authentication.RemoteAuthenticationCallback;
import com.cyvevex.orchestration.client.flows.remote_transaction.RemoteTransactionCallback;
import com.cyvevex.orchestration.client.user.OrchestrationUser;
import com.cyvevex.orchestration.client.user.UserInformation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class OrchestratorTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Server and its own key
     * pair, seeds and users.
     */
    final Server server = new Server();
    final Application application = RuntimeEnvironment.getApplication();
    final List<Integer> errors = new ArrayList<>();
    final List<Integer> warnings = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /** The passwords the user types, in order; none left aborts. */
    final LinkedList<String> passwords = new LinkedList<>();
    /**
     * Read by the proxy from remoteCallback whenever an approval is requested, so changing it
     * affects the requests that come after.
     */
    boolean approve = true;
    Orchestrator orchestrator;

    /**
     * Field initializers run inside this constructor, and the Server constructor throws Exception,
     * so the constructor has to declare it.
     */
    public OrchestratorTest() throws Exception {
    }

    /**
     * Also used by tests that need other device data settings; setUp builds the default client
     * from an empty CDDCParams.
     */
    private Orchestrator build(CDDCParams params) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Orchestrator built = new Orchestrator.Builder().setContext(application).setDigipassSalt("digipass salt").setStorageSalt("storage salt")
                .setDefaultDomain("bank").setCDDCParams(params).setActivityProvider(() -> activity)
                .setErrorCallback((code, cause) -> errors.add(code)).setWarningCallback(warnings::add).build();
        // The newPassword flag is ignored, so every prompt takes the next queued entry, whether it
        // asks for the current password or a new one.
        built.setUserAuthenticationCallback((newPassword, input) -> {
            if (passwords.isEmpty()) {
                input.onUserAuthenticationAborted();
            } else {
                // poll returns a queued null as it is, so a test can also feed a null input.
                input.onUserAuthenticationInput(passwords.poll());
            }
        }, new UserAuthentication[]{UserAuthentication.PASSWORD});
        return built;
    }

    @Before
    public void setUp() {
        orchestrator = build(new CDDCParams());
    }

    /** The app's relay: a command to the server stand-in, its answer to the client. */
    private void relay(String command) {
        events.add(command);
        try {
            // Commands also reach the events list before the Server sees them, which lets tests
            // count how many commands were relayed.
            final String answer = server.handle(command);
            // A null answer means nothing is due, for example after a denial, so nothing is fed
            // back to the client.
            if (answer != null) {
                orchestrator.execute(answer);
            }
        } catch (Exception e) {
            // Wrapping the checked exception makes a Server failure fail the test at once.
            throw new AssertionError(e);
        }
    }

    private ActivationParams activation(String userId, String domain, String activationPassword) {
        return new ActivationParams(new OrchestrationUser(userId, domain), activationPassword, new ActivationCallback() {
            public void onActivationStepComplete(String command) {
                relay(command);
            }

            public void onActivationSuccess() {
                events.add("activated " + userId);
            }
        });
    }

    private void activate(String userId) {
        activate(userId, null);
    }

    private void activate(String userId, String domain) {
        passwords.add("Pass9137");
        // A null domain maps to "bank", the builder's default domain, because the Server keys its
        // users by identifier and domain and has to hold the password under the same key the
        // client sends.
        orchestrator.startActivation(activation(userId, domain, server.activationPassword(userId, domain == null ? "bank" : domain)));
        assertTrue(events.contains("activated " + userId));
    }

    private String localAuthentication(String userId, String password) {
        passwords.add(password);
        final String[] otp = new String[1];
        // The callback has to run before startLocalAuthentication returns; if the flow ends
        // without calling it, otp[0] stays null and null is returned.
        orchestrator.startLocalAuthentication(new LocalAuthenticationParams(new OrchestrationUser(userId), response -> otp[0] = response));
        return otp[0];
    }

    @Test
    public void activatesUsersListedByTheUserManager() {
        activate("alice");
        activate("bob");
        assertEquals(2, orchestrator.getUserManager().getUsers().size());
        final OrchestrationUser alice = new OrchestrationUser("alice");
        final UserInformation information = orchestrator.getUserManager().getUserInformation(alice);
        // Server.activationPassword stores "T-" plus the user identifier as the transaction
        // serial, so the serial shows which token was activated.
        assertEquals("T-alice", information.getDigipassSerialNumber());
        assertEquals(1, information.getDigipassSequenceNumberProtected());
        assertEquals(1, information.getDigipassSequenceNumberUnprotected());
        assertTrue(information.getUsedTimeSeconds() > 0);
        orchestrator.getUserManager().deleteUser(alice);
        // Once alice is deleted, bob is the only user left, at index 0.
        assertEquals("bob", orchestrator.getUserManager().getUsers().get(0).getUserIdentifier());
        assertNull(orchestrator.getUserManager().getUserInformation(alice));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void activationInputCheckedBeforeSending() {
        final String good = server.activationPassword("carol", "bank");
        // Adds one to the last digit modulo 10 so the Luhn check fails; for example, a final 7
        // becomes 8 and a final 9 becomes 0.
        final String wrongCheck = good.substring(0, 9) + (char) ('0' + (good.charAt(9) - '0' + 1) % 10);
        for (String[] input : new String[][]{{"", good}, {"bad id!", good}, {"carol", ""}, {"carol", "12345"}, {"carol", wrongCheck}}) {
            // No password is queued, so the test expects each bad input to be stopped before any
            // prompt or command.
            orchestrator.startActivation(activation(input[0], null, input[1]));
        }
        // One code per input, in the order of the inputs, and events stays empty because nothing
        // was relayed.
        assertEquals(Arrays.asList(-8010, -8011, -8012, -8013, -8014), errors);
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusedConfirmationReported() {
        final String activationPassword = server.activationPassword("dave", "bank");
        passwords.add("Pass9137");
        orchestrator.startActivation(new ActivationParams(new OrchestrationUser("dave"), activationPassword, new ActivationCallback() {
            public void onActivationStepComplete(String command) {
                // Only the confirmation answer is replaced by a refusal; all other commands get
                // the Server's real answer, so the flow gets as far as confirmation.
                orchestrator.execute(command.contains("activationConfirmation") ? "{\"action\":\"error\",\"message\":\"refused\"}" : handle(command));
            }

            public void onActivationSuccess() {
                events.add("activated");
            }
        }));
        assertEquals(Arrays.asList(-8027), errors);
        assertTrue(events.isEmpty() && orchestrator.getUserManager().getUsers().isEmpty());
    }

    private String handle(String command) {
        try {
            return server.handle(command);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void noneMechanismAsksNoPassword() {
        // The replaced callback records any prompt, so the assertion below proves that no password
        // was asked for.
        orchestrator.setUserAuthenticationCallback((newPassword, input) -> events.add("asked"), new UserAuthentication[]{UserAuthentication.NONE});
        orchestrator.startActivation(activation("kim", null, server.activationPassword("kim", "bank")));
        assertTrue(events.contains("activated kim") && !events.contains("asked"));
        // "unused" goes into the queue but the replaced callback never polls it; passing false as
        // transaction makes the Server check the OTP against the challenge digipass, with no
        // challenge.
        assertTrue(server.accepts("kim", "bank", false, localAuthentication("kim", "unused"), null, null));
    }

    @Test
    public void notificationRegistrationReadByServer() {
        activate("erin");
        orchestrator.startNotificationRegistration(new NotificationRegistrationParams(new OrchestrationUser("erin"), "push-token-1", new NotificationRegistrationCallback() {
            public void onNotificationRegistrationStepComplete(String command) {
                relay(command);
            }

            public void onNotificationRegistrationSuccess() {
                events.add("registered");
            }
        }));
        // Server.handle stores the read body without its first character, and that has to match
        // the token given here.
        assertEquals("push-token-1", server.notificationId("erin", "bank"));
        // Sent straight to the Server, not through the client: the Server refuses when read
        // returns null, and the test expects this message to be refused.
        assertEquals("{\"action\":\"error\",\"message\":\"refused\"}", handle("{\"action\":\"notificationRegistration\",\"userId\":\"erin\",\"domain\":\"bank\",\"message\":\"00\"}"));
        assertTrue(events.contains("registered"));
    }

    @Test
    public void changePasswordChecksBothPasswords() {
        activate("frank");
        final ChangePasswordParams params = new ChangePasswordParams(new OrchestrationUser("frank"), () -> events.add("changed"));
        // Only one entry is queued for the first attempt, which the test expects to end in an
        // error.
        passwords.add("Wrong999");
        orchestrator.startChangePassword(params);
        // Each pass queues the right current password followed by one unaccepted new password; the
        // null entry tests an empty input.
        for (String weak : new String[]{null, "abc12", "Abcdefgh12345678x", "123456"}) {
            passwords.addAll(Arrays.asList("Pass9137", weak));
            orchestrator.startChangePassword(params);
        }
        // With a single entry, the prompt for the new password finds the queue empty and aborts.
        passwords.add("Pass9137");
        orchestrator.startChangePassword(params);
        // Six attempts, one code each, in the order they were made.
        assertEquals(Arrays.asList(-8019, -8015, -8016, -8017, -8018, -8008), errors);
        passwords.addAll(Arrays.asList("Pass9137", "New7391x"));
        orchestrator.startChangePassword(params);
        assertTrue(events.contains("changed"));
        // Only the new password yields an OTP that the Server accepts.
        assertTrue(server.accepts("frank", "bank", false, localAuthentication("frank", "New7391x"), null, null));
        for (String password : new String[]{"Pass9137", "Pass9137", "Pass9137", "New7391x"}) {
            // Three tries with the old password, then one with the new, all return no OTP; errors
            // continues the list asserted above.
            assertNull(localAuthentication("frank", password));
        }
        assertEquals(Arrays.asList(-8019, -8019, -8020, -8020), errors.subList(6, 10));
    }

    @Test
    public void localAuthenticationAndTransactionAccepted() {
        activate("gina");
        assertTrue(server.accepts("gina", "bank", false, localAuthentication("gina", "Pass9137"), null, null));
        final List<String> fields = Arrays.asList("IBAN BE00", "250.00");
        final String[] signature = new String[1];
        passwords.add("Pass9137");
        orchestrator.startLocalTransaction(new LocalTransactionParams(new OrchestrationUser("gina"), fields, result -> signature[0] = result));
        // Passing true as transaction selects the transaction digipass, with an empty challenge
        // and the same fields that were signed.
        assertTrue(server.accepts("gina", "bank", true, signature[0], "", fields.toArray(new String[0])));
    }

    /**
     * Builds any callback interface by name matching, so one handler covers both the remote
     * authentication and the remote transaction callbacks.
     */
    private <T> T remoteCallback(Class<T> type) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().endsWith("ApprovalRequest")) {
                // The code assumes that approval request methods take the approval consumer as
                // their third argument.
                @SuppressWarnings("unchecked") final Consumer<Boolean> approval = (Consumer<Boolean>) args[2];
                approval.accept(approve);
            } else if (method.getName().endsWith("StepComplete")) {
                relay((String) args[0]);
            } else {
                // Every other method, such as a success or failure notice, is recorded in events
                // under its own name.
                events.add(method.getName());
            }
            return null;
        }));
    }

    @Test
    public void remoteRequestsApprovedAndDenied() throws Exception {
        // The non-default domain "branch" is used in both activation and the remote requests, so
        // they resolve to the same user record on the Server.
        activate("hank", "branch");
        orchestrator.setRemoteAuthCallback(remoteCallback(RemoteAuthenticationCallback.class));
        orchestrator.setRemoteTranCallback(remoteCallback(RemoteTransactionCallback.class));
        // One password for each approved request; the denied request at the end is expected to
        // need none.
        passwords.addAll(Arrays.asList("Pass9137", "Pass9137"));
        // A null data value makes the Server send a remote authentication request; a string makes
        // it a remote transaction carrying that string.
        orchestrator.execute(server.remoteRequest("hank", "branch", null));
        orchestrator.execute(server.remoteRequest("hank", "branch", "Pay 10 EUR"));
        assertTrue(events.containsAll(Arrays.asList("onRemoteAuthenticationSuccess", "onRemoteTransactionSuccess")));
        approve = false;
        orchestrator.execute(server.remoteRequest("hank", "branch", "Pay 99 EUR"));
        // The Server records a denial when it receives the denied command and answers nothing.
        assertTrue(server.denied("hank", "branch"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void deviceDataMessagesPlainAndEncrypted() throws Exception {
        activate("ivan");
        final CDDCDataFeeder feeder = orchestrator.getCDDCDataFeeder();
        feeder.setIpAddress("192.0.2.7");
        // No user is given and encryption is off, so the message is plain JSON that can be parsed
        // directly.
        final JSONObject plain = new JSONObject(orchestrator.getCDDCMessage(new CDDCMessageParams(null, "login", "app data", false)).getMessage());
        assertEquals("login", plain.getString("event"));
        assertEquals("app data", plain.getString("applicationData"));
        assertEquals("192.0.2.7", plain.getJSONObject("cddc").getString("ipAddress"));
        assertEquals("Android", plain.getJSONObject("cddc").getString("platform"));
        final String encrypted = orchestrator.getCDDCMessage(new CDDCMessageParams(new OrchestrationUser("ivan"), "login", "secret data", true)).getMessage();
        // The Server decrypts with the channel key of the activated token; the first character of
        // the body is dropped before parsing, as in the Server's handling of notification
        // registrations.
        final JSONObject read = new JSONObject(server.read(encrypted).substring(1));
        assertEquals("secret data", read.getString("applicationData"));
        assertEquals("Android", read.getJSONObject("cddc").getString("platform"));
    }

    @Test
    public void deviceDataCollectedAgainWhenOlderThanRefresh() throws Exception {
        final CDDCParams params = new CDDCParams();
        // With a one second refresh, the sleep below makes the cached device data out of date.
        params.setRefreshDurationSeconds(1);
        params.setOrchestrationUser(new OrchestrationUser("lena"));
        params.setOptionalRetrievableFields(EnumSet.of(CDDCParams.OptionalRetrievableFields.WiFi));
        final Orchestrator client = build(params);
        // Permission is granted only after build, and the first message still lacks wifi until the
        // refresh period has passed.
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        final CDDCMessageParams message = new CDDCMessageParams(null, "login", null, false);
        final JSONObject first = new JSONObject(client.getCDDCMessage(message).getMessage()).getJSONObject("cddc");
        assertFalse(first.has("wifi"));
        // No domain is given for lena, so the message reports the builder's default domain.
        assertEquals("lena bank", first.getString("userId") + " " + first.getString("domain"));
        // 1100 ms is longer than the one second refresh, so the next message collects the data
        // again.
        Thread.sleep(1100);
        assertTrue(new JSONObject(client.getCDDCMessage(message).getMessage()).getJSONObject("cddc").has("wifi"));
    }

    @Test
    public void optionalDeviceDataWarnsWithoutPermission() {
        final CDDCParams params = new CDDCParams();
        params.setOptionalRetrievableFields(EnumSet.allOf(CDDCParams.OptionalRetrievableFields.class));
        build(params);
        // Asking for every optional field without the permissions gives three warnings in this
        // order.
        assertEquals(Arrays.asList(-8750, -8748, -8751), warnings);
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        warnings.clear();
        // With all three permissions granted, only one warning is expected.
        build(params);
        assertEquals(Arrays.asList(-8752), warnings);
    }

    @Test
    public void badCommandsAndFlowFailuresReported() {
        orchestrator.execute("not json");
        orchestrator.execute("{\"action\":\"dance\"}");
        orchestrator.execute("{\"action\":\"error\",\"message\":\"down\"}");
        final OrchestrationUser nobody = new OrchestrationUser("nobody");
        passwords.addAll(Arrays.asList("Pass9137", "Pass9137"));
        orchestrator.startLocalAuthentication(new LocalAuthenticationParams(nobody, otp -> events.add(otp)));
        orchestrator.startLocalTransaction(new LocalTransactionParams(nobody, Arrays.asList("x"), signature -> events.add(signature)));
        // A null callback is given; the flow is expected to fail before it would be used.
        orchestrator.startNotificationRegistration(new NotificationRegistrationParams(nobody, "token", null));
        orchestrator.execute("{\"action\":\"remoteAuthentication\",\"userId\":\"nobody\"}");
        orchestrator.execute("{\"action\":\"remoteTransaction\",\"userId\":\"nobody\"}");
        // Registers yan on the Server; without this, handle would find no user record and fail on
        // the activation command.
        server.activationPassword("yan", "bank");
        // zed's password passes the client's format and Luhn checks, but the Server seals yan's
        // seeds under yan's password.
        orchestrator.startActivation(activation("yan", null, server.activationPassword("zed", "bank")));
        assertEquals(Arrays.asList(-8001, -8001, -8027, -8003, -8004, -8007, -8005, -8006, -8002), errors);
        // The single event is expected to be the relayed activation command; no OTP or signature
        // reaches events.
        assertEquals(1, events.size());
    }
}
