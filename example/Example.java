/*
 * Takes a token through offline activation from server-supplied data, a one-time response that the
 * server verifies, a password change, and a second response under the new password. Each step is
 * given the dynamic vector returned by the step before it, so the calls must run in this order.
 */
import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;

import standin.Server;

/** Uses the DIGIPASS SDK as an app would, with activation data from the server stand-in. */
public class Example {

    public static void main(String[] args) throws Exception {
        final Server server = new Server();
        final String serial = "EX00000001";
        final String fingerprint = "example-device";
        // data[0] and data[1] are passed on to activation together with the same serial number,
        // PIN-like code and ERC that were sent to the server.
        final String[] data = server.offline(serial, "1234567", "42");

        final ActivationResponse activation = DigipassSDK.activateOfflineWithFingerprint(data[0], serial, data[1], "42", "1234567", "Secret42", fingerprint, null);
        System.out.println("activation: " + DigipassSDK.getMessageForReturnCode(activation.getReturnCode()));
        final byte[] sv = Server.STATIC_VECTOR;

        final GenerationResponse first = DigipassSDK.generateResponseOnly(sv, activation.getDynamicVector(), "Secret42", 0, 1, fingerprint);
        System.out.println("response " + first.getResponse() + " accepted: " + server.verify(serial, 1, first.getResponse(), null, null, null));

        // Takes first's dynamic vector, not activation's, because unlocking during generation may
        // rewrite the attempt counter.
        final GenericResponse change = DigipassSDK.changePasswordWithFingerprint(sv, first.getDynamicVector(), "Secret42", "Better77", fingerprint);
        System.out.println("password change: " + DigipassSDK.getMessageForReturnCode(change.getReturnCode()));

        // The change re-protected the seed under "Better77", so only the new password opens this
        // vector.
        final GenerationResponse second = DigipassSDK.generateResponseOnly(sv, change.getDynamicVector(), "Better77", 0, 1, fingerprint);
        System.out.println("response " + second.getResponse() + " accepted: " + server.verify(serial, 1, second.getResponse(), null, null, null));
    }
}
