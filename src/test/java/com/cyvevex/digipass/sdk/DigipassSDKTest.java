/*
 * Runs the static DigipassSDK calls end to end against a Server object that issues activation
 * data, checks generated codes and decrypts the ES responses. Most tests activate a fresh serial
 * through activate, then pass the returned dynamic vector with the shared static vector SV into
 * generation, validation, password, key and application calls. A call that changes state hands
 * back a new vector through getDynamicVector, and the test passes that vector to the next call, so
 * the order of calls decides attempt counters and locks. A return code of 0 means success, and
 * each failure case is pinned to one negative code.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.Server;

public class DigipassSDKTest {

    /**
     * Device fingerprint given to every call that takes one; passing any other string is how the
     * fingerprint-mismatch cases are built, and SecureChannelTest imports it too.
     */
    static final String FP = "fingerprint";
    /**
     * One static vector serves every activation here; only dynamic vectors differ per serial.
     */
    static final byte[] SV = Server.STATIC_VECTOR;
    /**
     * Sixteen bytes of ASCII text, used as the activation encryption key and also as the key for
     * the encrypt and decrypt round trips.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own Server.
     */
    final Server server = new Server();

    /**
     * The field initializer creating Server can throw a checked exception, so the language makes
     * this constructor declare it.
     */
    public DigipassSDKTest() throws Exception {
    }

    /**
     * Offline-activates a serial with activation data from server.offline, and binds the vector
     * either to KEY or to the password "Pass91" plus FP. Later tests rely on exactly these
     * secrets, so changing them here breaks every caller.
     */
    private byte[] activate(String serial, boolean withKey) {
        final String[] data = server.offline(serial, "AP", "ERC");
        final ActivationResponse response = withKey
                ? DigipassSDK.activateOfflineWithKey(data[0], serial, data[1], "ERC", "AP", KEY, null)
                : DigipassSDK.activateOfflineWithFingerprint(data[0], serial, data[1], "ERC", "AP", "Pass91", FP, null);
        // A failed activation stops the test here, before any later assertion reads a bad vector.
        assertEquals(0, response.getReturnCode());
        return response.getDynamicVector();
    }

    @Test
    public void offlineActivationVariantsAndWrongCodes() {
        // The same activation data is activated several times below, and each call returns its own
        // independent vector.
        final String[] data = server.offline("S1", "AP", "ERC");
        // The byte-password variants take the length separately, here 6 for the six bytes of
        // "Pass91".
        assertEquals(0, DigipassSDK.activateOfflineWithFingerprintAndBytePassword(data[0], "S1", data[1], "ERC", "AP", "Pass91".getBytes(), 6, FP, null).getReturnCode());
        assertEquals(0, DigipassSDK.activateOffline(data[0], "S1", data[1], "ERC", "AP", "Pass91", null).getReturnCode());
        // The DPPlus variants set the DPPlus flag that getDigipassProperties reads back from the
        // vector.
        final ActivationResponse dpPlus = DigipassSDK.activateOfflineDPPlusWithFingerprint(data[0], "S1", data[1], "ERC", "AP", "Pass91", FP, null);
        assertTrue(DigipassSDK.getDigipassProperties(SV, dpPlus.getDynamicVector()).isDPPlus());
        assertTrue(DigipassSDK.getDigipassProperties(SV, DigipassSDK.activateOfflineDPPlusWithKey(data[0], "S1", data[1], "ERC", "AP", KEY, null).getDynamicVector()).isDPPlus());
        // A vector activated with a key reports no password protection.
        assertFalse(DigipassSDK.getDigipassProperties(SV, activate("S2", true)).isPasswordProtected());
        // Changing either the "AP" value or the "ERC" value gives the same code, -4006.
        assertEquals(-4006, DigipassSDK.activateOfflineWithFingerprint(data[0], "S1", data[1], "ERC", "XX", "Pass91", FP, null).getReturnCode());
        assertEquals(-4006, DigipassSDK.activateOfflineWithFingerprint(data[0], "S1", data[1], "ERX", "AP", "Pass91", FP, null).getReturnCode());
        // A malformed first activation string gives -4001, and a non-hex second string gives
        // -4004.
        assertEquals(-4001, DigipassSDK.activateOfflineWithFingerprint("zz", "S1", data[1], "ERC", "AP", "Pass91", FP, null).getReturnCode());
        assertEquals(-4004, DigipassSDK.activateOfflineWithFingerprint(data[0], "S1", "not hex", "ERC", "AP", "Pass91", FP, null).getReturnCode());
    }

    @Test
    public void onlineActivationVariants() {
        // server.online binds the activation to the nonce "N0NCE", and data[0] is an XFAD whose
        // properties can be read before any activation.
        final String[] data = server.online("S3", "AP", "N0NCE");
        final String fromXfad = DigipassSDK.getDigipassPropertiesFromXFAD(data[0]).getSerialNumber();
        assertEquals("S3", fromXfad);
        final ActivationResponse response = DigipassSDK.activateOnlineWithFingerprint(data[0], data[1], "AP", "N0NCE", "Pass91", FP, null);
        assertEquals(0, response.getReturnCode());
        // server.verify takes the serial, the application index, the response, then the challenge,
        // signature fields and score, with null for any that are not used.
        assertTrue(server.verify("S3", 1, DigipassSDK.generateResponseOnly(SV, response.getDynamicVector(), "Pass91", 0, 1, FP).getResponse(), null, null, null));
        assertEquals(0, DigipassSDK.activateOnlineWithFingerprintAndBytePassword(data[0], data[1], "AP", "N0NCE", "Pass91".getBytes(), 6, FP, null).getReturnCode());
        assertEquals(0, DigipassSDK.activateOnline(data[0], data[1], "AP", "N0NCE", "Pass91", null).getReturnCode());
        assertEquals(0, DigipassSDK.activateOnlineWithKey(data[0], data[1], "AP", "N0NCE", KEY, null).getReturnCode());
        assertTrue(DigipassSDK.getDigipassProperties(SV, DigipassSDK.activateOnlineDPPlus(data[0], data[1], "AP", "N0NCE", "Pass91", null).getDynamicVector()).isDPPlus());
        assertEquals(0, DigipassSDK.activateOnlineDPPlusWithKey(data[0], data[1], "AP", "N0NCE", KEY, null).getReturnCode());
        // A nonce other than the one the server used gives -4006, the same code as the mismatched
        // offline values.
        assertEquals(-4006, DigipassSDK.activateOnlineWithFingerprint(data[0], data[1], "AP", "OTHER", "Pass91", FP, null).getReturnCode());
        assertEquals(-4005, DigipassSDK.activateOnlineWithFingerprint("00", data[1], "AP", "N0NCE", "Pass91", FP, null).getReturnCode());
    }

    @Test
    public void responsesWithoutChallenge() throws Exception {
        // S4 is bound to the password and S5 to KEY; both are used through this test.
        final byte[] dv = activate("S4", false), keyDv = activate("S5", true);
        assertTrue(server.verify("S4", 1, DigipassSDK.generateResponseOnly(SV, dv, "Pass91", 0, 1, FP).getResponse(), null, null, null));
        // The application index given to verify has to match the one the code was generated for,
        // here 2.
        assertTrue(server.verify("S5", 2, DigipassSDK.generateResponseOnlyWithKey(SV, keyDv, KEY, 0, 2, FP).getResponse(), null, null, null));
        // The ES variants encrypt the response under server.publicKey(), and only server.decrypt
        // turns it back into a code that can be verified.
        final String es = DigipassSDK.generateResponseOnlyES(SV, dv, "Pass91", 0, 1, server.publicKey(), FP).getResponse();
        assertTrue(server.verify("S4", 1, server.decrypt(es), null, null, null));
        assertTrue(server.verify("S5", 1, server.decrypt(DigipassSDK.generateResponseOnlyESWithKey(SV, keyDv, KEY, 0, 1, server.publicKey(), FP).getResponse()), null, null, null));
        final String scored = DigipassSDK.generateResponseOnlyWithScore(SV, dv, "Pass91", 0, 1, FP, (byte) 7).getResponse();
        // A score of 7 shows up as the last three digits "007" of the response.
        assertTrue(scored.endsWith("007") && server.verify("S4", 1, scored, null, null, (byte) 7));
        // An unusable public key "00" gives -4020.
        assertEquals(-4020, DigipassSDK.generateResponseOnlyES(SV, dv, "Pass91", 0, 1, "00", FP).getReturnCode());
        // Application 3 gives -4016, since these vectors report two applications.
        assertEquals(-4016, DigipassSDK.generateResponseOnly(SV, dv, "Pass91", 0, 3, FP).getReturnCode());
        // A password-protected vector used with a key gives -4015.
        assertEquals(-4015, DigipassSDK.generateResponseOnlyWithKey(SV, dv, KEY, 0, 1, FP).getReturnCode());
    }

    @Test
    public void responsesFromChallenge() throws Exception {
        final byte[] dv = activate("S6", false), keyDv = activate("S7", true);
        assertTrue(server.verify("S6", 1, DigipassSDK.generateResponseFromChallenge(SV, dv, "1234", "Pass91", 0, 1, FP).getResponse(), "1234", null, null));
        assertTrue(server.verify("S7", 1, DigipassSDK.generateResponseFromChallengeWithKey(SV, keyDv, "1234", KEY, 0, 1, FP).getResponse(), "1234", null, null));
        assertTrue(server.verify("S6", 1, server.decrypt(DigipassSDK.generateResponseFromChallengeES(SV, dv, "1234", "Pass91", 0, 1, server.publicKey(), FP).getResponse()), "1234", null, null));
        assertTrue(server.verify("S7", 1, server.decrypt(DigipassSDK.generateResponseFromChallengeESWithKey(SV, keyDv, "1234", KEY, 0, 1, server.publicKey(), FP).getResponse()), "1234", null, null));
        // The cast makes (byte) 200 equal to -56, and verify gets the same byte value, so the
        // score round-trips whatever its sign.
        assertTrue(server.verify("S6", 1, DigipassSDK.generateResponseFromChallengeWithScore(SV, dv, "1234", "Pass91", 0, 1, FP, (byte) 200).getResponse(), "1234", null, (byte) 200));
        // A response made for challenge "1234" must fail against "1235", which shows the challenge
        // goes into the code.
        assertFalse(server.verify("S6", 1, DigipassSDK.generateResponseFromChallenge(SV, dv, "1234", "Pass91", 0, 1, FP).getResponse(), "1235", null, null));
        // A null challenge gives -4018.
        assertEquals(-4018, DigipassSDK.generateResponseFromChallenge(SV, dv, null, "Pass91", 0, 1, FP).getReturnCode());
    }

    @Test
    public void signatures() throws Exception {
        final byte[] dv = activate("S8", false), keyDv = activate("S9", true);
        final String[] fields = {"IBAN", "100.00"};
        assertTrue(server.verify("S8", 1, DigipassSDK.generateSignature(SV, dv, fields, "Pass91", 0, 1, FP).getResponse(), null, fields, null));
        assertTrue(server.verify("S9", 1, DigipassSDK.generateSignatureWithKey(SV, keyDv, fields, KEY, 0, 1, FP).getResponse(), null, fields, null));
        assertTrue(server.verify("S8", 1, server.decrypt(DigipassSDK.generateSignatureES(SV, dv, fields, "Pass91", 0, 1, server.publicKey(), FP).getResponse()), null, fields, null));
        assertTrue(server.verify("S9", 1, server.decrypt(DigipassSDK.generateSignatureESWithKey(SV, keyDv, fields, KEY, 0, 1, server.publicKey(), FP).getResponse()), null, fields, null));
        assertTrue(server.verify("S8", 1, DigipassSDK.generateSignatureWithScore(SV, dv, fields, "Pass91", 0, 1, FP, (byte) 3).getResponse(), null, fields, (byte) 3));
        // A null signature field gives -4019.
        assertEquals(-4019, DigipassSDK.generateSignature(SV, dv, new String[]{null}, "Pass91", 0, 1, FP).getReturnCode());
    }

    @Test
    public void derivationCode() {
        final byte[] dv = activate("S10", false), keyDv = activate("S11", true);
        // Derivation codes are checked for the data "abc" under application 1 for the password
        // vector and application 2 for the key vector.
        assertTrue(server.verifyDerivationCode("S10", 1, "abc", DigipassSDK.generateDerivationCode(SV, dv, "Pass91", 0, 1, FP, "abc").getDerivationCode()));
        assertTrue(server.verifyDerivationCode("S11", 2, "abc", DigipassSDK.generateDerivationCodeWithKey(SV, keyDv, KEY, 0, 2, FP, "abc").getDerivationCode()));
    }

    @Test
    public void passwordValidationCountsAndLocks() {
        // Not final, because each validation returns the vector that carries the attempt counter.
        byte[] dv = activate("S12", false);
        assertEquals(0, DigipassSDK.validatePasswordWithFingerprint(SV, dv, "Pass91", FP).getReturnCode());
        // A correct password with another fingerprint gives -4011, the same code as a wrong
        // password, but the vector returned here is not kept.
        assertEquals(-4011, DigipassSDK.validatePasswordWithFingerprint(SV, dv, "Pass91", "other device").getReturnCode());
        dv = DigipassSDK.validatePassword(SV, dv, "Wrong1").getDynamicVector();
        // One wrong attempt leaves 2, which means this vector allows three attempts in all.
        assertEquals(2, DigipassSDK.getDigipassProperties(SV, dv).getRemainingAttempts());
        dv = DigipassSDK.validateBytePasswordWithFingerprint(SV, dv, "Wrong2".getBytes(), 6, FP).getDynamicVector();
        // The third wrong password gives -4012 instead of -4011.
        final GenericResponse locked = DigipassSDK.validatePasswordWithFingerprint(SV, dv, "Wrong3", FP);
        assertEquals(-4012, locked.getReturnCode());
        // Once locked, even the correct password keeps giving -4012.
        assertEquals(-4012, DigipassSDK.validatePasswordWithFingerprint(SV, locked.getDynamicVector(), "Pass91", FP).getReturnCode());
    }

    @Test
    public void passwordChange() {
        final byte[] dv = activate("S13", false);
        // A 3-character new password gives -4008, a 17-character one -4009, and the ascending run
        // "123456" -4010.
        assertEquals(-4008, DigipassSDK.changePasswordWithFingerprint(SV, dv, "Pass91", "Ab1", FP).getReturnCode());
        assertEquals(-4009, DigipassSDK.changePasswordWithFingerprint(SV, dv, "Pass91", "Abcdefgh12345678x", FP).getReturnCode());
        assertEquals(-4010, DigipassSDK.changePasswordWithFingerprint(SV, dv, "Pass91", "123456", FP).getReturnCode());
        // A wrong old password gives -4011; every failed change here starts again from the
        // unchanged dv.
        assertEquals(-4011, DigipassSDK.changeBytePasswordWithFingerprint(SV, dv, "Wrong1".getBytes(), 6, "New123".getBytes(), 6, FP).getReturnCode());
        // Only this change is kept: after it the new password validates and the old one does not.
        final byte[] changed = DigipassSDK.changePasswordWithFingerprint(SV, dv, "Pass91", "New123", FP).getDynamicVector();
        assertEquals(0, DigipassSDK.validatePasswordWithFingerprint(SV, changed, "New123", FP).getReturnCode());
        assertEquals(-4011, DigipassSDK.validatePasswordWithFingerprint(SV, changed, "Pass91", FP).getReturnCode());
        // The call without a fingerprint gives -4011 on this fingerprint-bound vector even with
        // the current password.
        assertEquals(-4011, DigipassSDK.changePassword(SV, changed, "New123", "Other5").getReturnCode());
    }

    @Test
    public void encryptionKeyChange() {
        final byte[] dv = activate("S14", true);
        final byte[] newKey = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        // Giving the keys in swapped order gives -4014.
        assertEquals(-4014, DigipassSDK.changeEncryptionKey(SV, dv, newKey, KEY).getReturnCode());
        final byte[] changed = DigipassSDK.changeEncryptionKey(SV, dv, KEY, newKey).getDynamicVector();
        assertTrue(server.verify("S14", 1, DigipassSDK.generateResponseOnlyWithKey(SV, changed, newKey, 0, 1, FP).getResponse(), null, null, null));
        byte[] tried = changed;
        // The old key is tried three times, passing each returned vector on: two calls give -4014
        // and the third locks the vector with -4012, the same three-attempt limit as passwords.
        for (int returnCode : new int[]{-4014, -4014, -4012}) {
            final GenerationResponse wrong = DigipassSDK.generateResponseOnlyWithKey(SV, tried, KEY, 0, 1, FP);
            assertEquals(returnCode, wrong.getReturnCode());
            tried = wrong.getDynamicVector();
        }
    }

    @Test
    public void weakPasswords() {
        // A repeated character and ascending or descending runs count as weak; breaking the run
        // ("124567") or changing one character ("aaaaab") does not.
        assertTrue(DigipassSDK.isPasswordWeak("aaaaaa"));
        assertTrue(DigipassSDK.isPasswordWeak("345678"));
        assertTrue(DigipassSDK.isBytePasswordWeak("fedcba".getBytes(), 6));
        assertFalse(DigipassSDK.isPasswordWeak("124567"));
        assertFalse(DigipassSDK.isBytePasswordWeak("aaaaab".getBytes(), 6));
    }

    @Test
    public void hashes() throws Exception {
        final byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        // SHA-256 and algorithm byte 1 must match the JDK's SHA-256 and MD5 digests byte for byte.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), DigipassSDK.sha256Hash(data).getOutputData());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), DigipassSDK.hash((byte) 1, data).getOutputData());
        // Algorithm byte 4 gives -4051, and null input data gives -4055.
        assertEquals(-4051, DigipassSDK.hash((byte) 4, data).getReturnCode());
        assertEquals(-4055, DigipassSDK.sha256Hash(null).getReturnCode());
    }

    @Test
    public void encryptAndDecrypt() {
        // 16 bytes of data with an all-zero 16-byte iv for algorithm 3 and an all-zero 8-byte iv
        // for algorithm 2.
        final byte[] data = "sixteen bytes!!!".getBytes(StandardCharsets.UTF_8), iv = new byte[16], des = new byte[8];
        // Modes 1 to 3 of algorithm 3 must each round-trip the data.
        for (byte mode = 1; mode <= 3; mode++) {
            final CryptoResponse encrypted = DigipassSDK.encrypt((byte) 3, mode, KEY, iv, data);
            // Only checks that the output differs from the plaintext, not what it is.
            assertNotEquals(new String(data), new String(encrypted.getOutputData()));
            assertArrayEquals(data, DigipassSDK.decrypt((byte) 3, mode, KEY, iv, encrypted.getOutputData()).getOutputData());
        }
        assertArrayEquals(data, DigipassSDK.decrypt((byte) 2, (byte) 2, KEY, des, DigipassSDK.encrypt((byte) 2, (byte) 2, KEY, des, data).getOutputData()).getOutputData());
        // An unknown algorithm gives -4051 and an unknown mode -4052.
        assertEquals(-4051, DigipassSDK.encrypt((byte) 0, (byte) 1, KEY, iv, data).getReturnCode());
        assertEquals(-4052, DigipassSDK.encrypt((byte) 3, (byte) 4, KEY, iv, data).getReturnCode());
        // A null key gives -4053 and null data -4055.
        assertEquals(-4053, DigipassSDK.encrypt((byte) 3, (byte) 1, null, iv, data).getReturnCode());
        assertEquals(-4054, DigipassSDK.decrypt((byte) 1, (byte) 1, KEY, iv, data).getReturnCode());
        assertEquals(-4055, DigipassSDK.encrypt((byte) 3, (byte) 1, KEY, iv, null).getReturnCode());
        // Mode 2 of algorithm 3 with an 8-byte iv gives -4056, and 5 bytes of ciphertext give
        // -4059.
        assertEquals(-4056, DigipassSDK.encrypt((byte) 3, (byte) 2, KEY, des, data).getReturnCode());
        assertEquals(-4059, DigipassSDK.decrypt((byte) 3, (byte) 2, KEY, iv, new byte[5]).getReturnCode());
    }

    @Test
    public void enableAndDisableApplication() {
        final byte[] dv = activate("S15", false);
        // Disabling application 2 returns a new vector; application 1 keeps working with it.
        final byte[] disabled = DigipassSDK.disableApplication(SV, dv, 2).getDynamicVector();
        assertEquals(-4017, DigipassSDK.generateResponseOnly(SV, disabled, "Pass91", 0, 2, FP).getReturnCode());
        assertEquals(0, DigipassSDK.generateResponseOnly(SV, disabled, "Pass91", 0, 1, FP).getReturnCode());
        final byte[] enabled = DigipassSDK.enableApplication(SV, disabled, 2).getDynamicVector();
        assertEquals(0, DigipassSDK.generateResponseOnly(SV, enabled, "Pass91", 0, 2, FP).getReturnCode());
        // Index 0 gives -4016 like index 3 does, so valid indexes here run from 1 to 2.
        assertEquals(-4016, DigipassSDK.enableApplication(SV, dv, 0).getReturnCode());
    }

    @Test
    public void properties() {
        final DigipassPropertiesResponse properties = DigipassSDK.getDigipassProperties(SV, activate("S16", false));
        assertEquals("S16", properties.getSerialNumber());
        // Each activation from this server gives 8-digit responses and two applications, the
        // second of them enabled.
        assertEquals(8, properties.getResponseLength());
        assertEquals(2, properties.getApplicationCount());
        assertTrue(properties.isPasswordProtected() && properties.isApplicationEnabled(2) && !properties.isDPPlus());
        // The minimum password length 6 can be read from the XFAD before activation.
        assertEquals(6, DigipassSDK.getDigipassPropertiesFromXFAD(server.online("S17", "AP", "N")[0]).getPasswordMinLength());
        // A malformed XFAD gives -4005, and a 3-byte dynamic vector gives -4002.
        assertEquals(-4005, DigipassSDK.getDigipassPropertiesFromXFAD("xyz").getReturnCode());
        assertEquals(-4002, DigipassSDK.getDigipassProperties(SV, new byte[3]).getReturnCode());
    }

    @Test
    public void messagesForReturnCodes() {
        assertEquals("The password is wrong", DigipassSDK.getMessageForReturnCode(-4011));
        assertEquals("The input data length is invalid", DigipassSDK.getMessageForReturnCode(-4059));
        // Any code without a message, such as 12, falls back to a generic text.
        assertEquals("Unknown return code", DigipassSDK.getMessageForReturnCode(12));
    }

    @Test
    public void timeShiftMovesResponses() {
        // A server clock one hour ahead gives a shift of about 3600 seconds; the tolerance of 1
        // covers a second boundary between the two clock reads.
        final long shift = DigipassSDK.computeClientServerTimeShiftFromServerTime(System.currentTimeMillis() / 1000 + 3600);
        assertTrue(Math.abs(shift - 3600) <= 1);
        final byte[] dv = activate("S18", false);
        // A response generated with this shift fails the server's check, which shows the shift
        // goes into the code.
        assertFalse(server.verify("S18", 1, DigipassSDK.generateResponseOnly(SV, dv, "Pass91", shift, 1, FP).getResponse(), null, null, null));
    }
}
