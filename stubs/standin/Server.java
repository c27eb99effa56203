/*
 * Stand-in for the provisioning and orchestration servers, which are not part of this SDK: it
 * makes activation data and secure channel messages and checks responses with the engine's own
 * helpers, for the tests and the example. Not a server; keeps its tokens in memory.
 */
package standin;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.n;
import com.cyvevex.digipass.sdk.obfuscated.q;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    /** Version 1, 2 applications, 8 digits, passwords of 6 to 16 characters, 3 attempts, weak refused. */
    public static final byte[] STATIC_VECTOR = {1, 2, 8, 6, 16, 3, 1};

    private final Map<String, byte[]> seeds = new HashMap<>();
    private final Map<String, Byte> jailbreakStatuses = new HashMap<>();
    private final KeyPair rsa;
    private final KeyPair ec = q.ecKeyPair();
    /** Per orchestration user, by identifier and domain: activation password, transaction and challenge serials, nonce, pending challenge and data. */
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> notificationIds = new HashMap<>();
    private final Set<String> denials = new HashSet<>();

    public Server() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
    }

    /** Offline activation data: static vector and activation code, both hex. */
    public String[] offline(String serialNumber, String activationPassword, String erc) {
        return new String[]{q.hex(STATIC_VECTOR), sealSeed(serialNumber, activationPassword, erc)};
    }

    /** Online activation data: XFAD and XERC. */
    public String[] online(String serialNumber, String activationPassword, String nonce) {
        final byte[] serial = serialNumber.getBytes(StandardCharsets.UTF_8);
        final byte[] xfad = ByteBuffer.allocate(1 + serial.length + STATIC_VECTOR.length)
                .put((byte) serial.length).put(serial).put(STATIC_VECTOR).array();
        return new String[]{q.hex(xfad), sealSeed(serialNumber, activationPassword, nonce)};
    }

    private String sealSeed(String serialNumber, String activationPassword, String ercOrNonce) {
        final byte[] seed = q.random(32);
        seeds.put(serialNumber, seed);
        return q.hex(q.encrypt(q.activationKey(serialNumber, activationPassword, ercOrNonce), seed));
    }

    /** The server's RSA public key, hex X.509, for encrypted responses. */
    public String publicKey() {
        return q.hex(rsa.getPublic().getEncoded());
    }

    /** Decrypts a response encrypted for the server. */
    public String decrypt(String encryptedResponse) throws Exception {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        return new String(cipher.doFinal(q.unhex(encryptedResponse)), StandardCharsets.UTF_8);
    }

    /** Whether a response is the one the token computes within one time step, by the engine's function. */
    public boolean verify(String serialNumber, int application, String response, String challenge, String[] fields, Byte score) {
        final byte[] seed = seeds.get(serialNumber);
        final long step = q.timeStep(0);
        for (long s = step - 1; seed != null && s <= step + 1; s++) {
            if (q.response(seed, application, s, STATIC_VECTOR[q.SV_DIGITS], challenge, fields, score).equals(response)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a derivation code is the token's for a challenge. */
    public boolean verifyDerivationCode(String serialNumber, int application, String challenge, String code) {
        return q.hex(q.hmac(q.applicationKey(seeds.get(serialNumber), application), challenge.getBytes(StandardCharsets.UTF_8))).equals(code);
    }

    /** A licence message: static vector and the server's EC public key. */
    public String licence(String serialNumber) {
        final byte[] key = ec.getPublic().getEncoded();
        final byte[] body = Arrays.copyOf(STATIC_VECTOR, STATIC_VECTOR.length + key.length);
        System.arraycopy(key, 0, body, STATIC_VECTOR.length, key.length);
        return n.build(SecureChannelMessage.TYPE_LICENSE, SecureChannelMessage.PROTECTION_CLEAR, serialNumber, body);
    }

    /** An instance message for a device code: a new seed under the ECDH key. */
    public String instance(String serialNumber, String deviceCode) {
        final ByteBuffer code = ByteBuffer.wrap(q.unhex(deviceCode));
        final byte[] devicePublicKey = new byte[code.getShort()];
        code.get(devicePublicKey);
        jailbreakStatuses.put(serialNumber, code.get());
        final byte[] seed = q.random(32);
        seeds.put(serialNumber, seed);
        final byte[] body = q.encrypt(q.ecdh(ec.getPrivate().getEncoded(), devicePublicKey), seed);
        return n.build(SecureChannelMessage.TYPE_INSTANCE, SecureChannelMessage.PROTECTION_ENCRYPTED, serialNumber, body);
    }

    /** The jailbreak status a device code gave. */
    public byte jailbreakStatus(String serialNumber) {
        return jailbreakStatuses.get(serialNumber);
    }

    /** A transaction message, its body clear or encrypted under the token's channel key. */
    public String transaction(String serialNumber, String body, boolean encrypted) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return n.build(SecureChannelMessage.TYPE_TRANSACTION, encrypted ? SecureChannelMessage.PROTECTION_ENCRYPTED : SecureChannelMessage.PROTECTION_CLEAR,
                serialNumber, encrypted ? q.encrypt(q.channelKey(seeds.get(serialNumber)), bytes) : bytes);
    }

    /** Reads the body of a message from a device, decrypting it when protected; null when it does not read. */
    public String read(String message) {
        final SecureChannelMessage parsed = n.a(message).getMessage();
        final byte[] body = parsed == null ? null : q.unhex(parsed.getBody());
        final byte[] clear = parsed != null && parsed.getProtectionType() == SecureChannelMessage.PROTECTION_ENCRYPTED
                ? q.decrypt(q.channelKey(seeds.get(parsed.getSerialNumber())), body) : body;
        return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
    }

    private static String key(String userId, String domain) {
        return userId + "\n" + (domain == null ? "" : domain);
    }

    /** A new activation password for an orchestration user: nine random digits and a Luhn check digit. */
    public String activationPassword(String userId, String domain) {
        final String digits = String.format("%09d", Math.abs(ByteBuffer.wrap(q.random(4)).getInt() % 1000000000));
        for (int check = 0; ; check++) {
            int sum = 0;
            for (int i = 0; i < 10; i++) {
                final int digit = (digits + check).charAt(9 - i) - '0';
                sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
            }
            if (sum % 10 == 0) {
                users.put(key(userId, domain), new String[]{digits + check, "T-" + userId, "C-" + userId, null, null, null});
                return digits + check;
            }
        }
    }

    /** The answer to an orchestration client's command, or null when none is due. */
    public String handle(String command) throws JSONException {
        final JSONObject json = new JSONObject(command);
        final String userKey = key(json.optString("userId"), json.optString("domain"));
        final String[] user = users.get(userKey);
        switch (json.getString("action")) {
            case "activation":
                user[3] = q.hex(q.random(8));
                return new JSONObject().put("action", "activationData").put("nonce", user[3])
                        .put("transactionSerial", user[1]).put("transactionSeed", sealSeed(user[1], user[0], user[3]))
                        .put("challengeSerial", user[2]).put("challengeSeed", sealSeed(user[2], user[0], user[3])).toString();
            case "activationConfirmation":
                return answer(verify(user[1], 1, json.getString("transactionResponse"), user[3], null, null)
                        && verify(user[2], 1, json.getString("challengeResponse"), user[3], null, null));
            case "notificationRegistration":
                final String registration = read(json.getString("message"));
                if (registration != null) {
                    notificationIds.put(userKey, registration.substring(1));
                }
                return answer(registration != null);
            case "remoteAuthenticationResponse":
                return answer(verify(user[2], 1, json.getString("response"), user[4], null, null));
            case "remoteTransactionResponse":
                return answer(verify(user[1], 1, json.getString("response"), user[4], new String[]{user[5]}, null));
            case "remoteAuthenticationDenied":
            case "remoteTransactionDenied":
                denials.add(userKey);
                return null;
            default:
                return answer(false);
        }
    }

    private static String answer(boolean accepted) {
        return accepted ? "{\"action\":\"success\"}" : "{\"action\":\"error\",\"message\":\"refused\"}";
    }

    /** A remote authentication request for a user, or a remote transaction when data is given. */
    public String remoteRequest(String userId, String domain, String data) throws JSONException {
        final String[] user = users.get(key(userId, domain));
        user[4] = q.hex(q.random(4));
        user[5] = data;
        return new JSONObject().put("action", data == null ? "remoteAuthentication" : "remoteTransaction")
                .put("userId", userId).put("domain", domain).put("challenge", user[4]).put("data", data).toString();
    }

    /** Whether a response of the user's transaction or challenge digipass is accepted. */
    public boolean accepts(String userId, String domain, boolean transaction, String response, String challenge, String[] fields) {
        return verify(users.get(key(userId, domain))[transaction ? 1 : 2], 1, response, challenge, fields, null);
    }

    /** The notification identifier a user registered. */
    public String notificationId(String userId, String domain) {
        return notificationIds.get(key(userId, domain));
    }

    /** Whether a user denied a remote request. */
    public boolean denied(String userId, String domain) {
        return denials.contains(key(userId, domain));
    }
}
