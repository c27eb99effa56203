/*
 * Tests multi-device activation and secure channel messages against Server, whose string messages
 * are parsed into SecureChannelMessage objects. A licence message is activated with a fingerprint
 * and jailbreak status, giving a static vector, a dynamic vector and a device code.
 * server.instance builds an instance message from that device code, and activating it with the
 * licence vectors gives the final dynamic vector. The sv field is set inside licence and read by
 * every later call, so licence, directly or through instance, must run before sv is used.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.DigipassSDKTest.FP;
import static com.cyvevex.digipass.sdk.DigipassSDKTest.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;

import org.junit.Test;

import standin.Server;

public class SecureChannelTest {

    final Server server = new Server();
    /**
     * Overwritten by each licence call, so a second licence in one test replaces the static vector
     * of the first.
     */
    byte[] sv;

    public SecureChannelTest() throws Exception {
    }

    /**
     * Keeps only the message; tests that check parse error codes call parseSecureChannelMessage
     * directly.
     */
    private static SecureChannelMessage parse(String message) {
        return DigipassSDK.parseSecureChannelMessage(message).getMessage();
    }

    private MultiDeviceLicenseActivationResponse licence(String serial, byte jailbreak) {
        // The jailbreak status travels with the licence activation; the other arguments are the
        // same in every test.
        final MultiDeviceLicenseActivationResponse response = DigipassSDK.multiDeviceActivateLicense(parse(server.licence(serial)), null, FP, jailbreak, 0);
        assertEquals(0, response.getReturnCode());
        sv = response.getStaticVector();
        return response;
    }

    /**
     * Activates a licence with jailbreak status 0, then the instance with the password "Pass91",
     * and returns the vector used for generation.
     */
    private byte[] instance(String serial) {
        final MultiDeviceLicenseActivationResponse licence = licence(serial, (byte) 0);
        final ActivationResponse response = DigipassSDK.multiDeviceActivateInstance(sv, licence.getDynamicVector(), parse(server.instance(serial, licence.getDeviceCode())), "Pass91", FP);
        assertEquals(0, response.getReturnCode());
        return response.getDynamicVector();
    }

    @Test
    public void parsesAndRefusesMalformedMessages() {
        final SecureChannelMessage message = parse(server.transaction("SC1", "body", false));
        assertEquals("SC1", message.getSerialNumber());
        assertEquals(SecureChannelMessage.TYPE_TRANSACTION, message.getMessageType());
        // Hex that is not a message and non-hex text both give -4031, while null gives -4030.
        assertEquals(-4031, DigipassSDK.parseSecureChannelMessage("01020304").getReturnCode());
        assertEquals(-4031, DigipassSDK.parseSecureChannelMessage("not a message").getReturnCode());
        assertEquals(-4030, DigipassSDK.parseSecureChannelMessage(null).getReturnCode());
    }

    @Test
    public void licenceActivationCarriesJailbreakStatus() {
        final MultiDeviceLicenseActivationResponse licence = licence("SC2", (byte) 1);
        // The jailbreak status reaches the server only through the device code that goes into the
        // instance message.
        server.instance("SC2", licence.getDeviceCode());
        assertEquals(1, server.jailbreakStatus("SC2"));
        // A transaction message where a licence is expected gives -4032.
        assertEquals(-4032, DigipassSDK.multiDeviceActivateLicense(parse(server.transaction("SC2", "x", false)), null, FP, (byte) 0, 0).getReturnCode());
    }

    @Test
    public void instanceActivationWithPasswordAndKey() {
        final byte[] dv = instance("SC3");
        // Done before the SC4 licence below replaces sv.
        assertTrue(server.verify("SC3", 1, DigipassSDK.generateResponseOnly(sv, dv, "Pass91", 0, 1, FP).getResponse(), null, null, null));
        final MultiDeviceLicenseActivationResponse licence = licence("SC4", (byte) 0);
        final String instance = server.instance("SC4", licence.getDeviceCode());
        final ActivationResponse withKey = DigipassSDK.multiDeviceActivateInstanceWithKey(sv, licence.getDynamicVector(), parse(instance), KEY, FP);
        assertTrue(server.verify("SC4", 1, DigipassSDK.generateResponseOnlyWithKey(sv, withKey.getDynamicVector(), KEY, 0, 1, FP).getResponse(), null, null, null));
        final SecureChannelMessage transaction = parse(server.transaction("SC4", "Pay 5 EUR", true));
        assertTrue(server.verify("SC4", 1, DigipassSDK.generateSignatureFromSecureChannelMessageWithKey(sv, withKey.getDynamicVector(), transaction, KEY, 0, 1, FP).getResponse(), null, new String[]{"Pay 5 EUR"}, null));
        assertEquals("Pay 5 EUR", DigipassSDK.decryptSecureChannelMessageBody(sv, withKey.getDynamicVector(), transaction, FP).getMessageBody());
        final byte[] newKey = "fedcba9876543210".getBytes();
        final byte[] changed = DigipassSDK.changeEncryptionKey(sv, withKey.getDynamicVector(), KEY, newKey).getDynamicVector();
        assertTrue(server.verify("SC4", 1, DigipassSDK.generateResponseOnlyWithKey(sv, changed, newKey, 0, 1, FP).getResponse(), null, null, null));
        assertEquals(-4014, DigipassSDK.generateResponseOnlyWithKey(sv, changed, KEY, 0, 1, FP).getReturnCode());
        // An instance message built for SC5 with SC4's device code gives -4033.
        assertEquals(-4033, DigipassSDK.multiDeviceActivateInstance(sv, licence.getDynamicVector(), parse(server.instance("SC5", licence.getDeviceCode())), "Pass91", FP).getReturnCode());
        // The weak password "aaaaaa" gives -4010 at instance activation, the same code as a weak
        // password change.
        assertEquals(-4010, DigipassSDK.multiDeviceActivateInstanceWithBytePassword(sv, licence.getDynamicVector(), parse(instance), "aaaaaa".getBytes(), 6, FP).getReturnCode());
    }

    @Test
    public void decryptsTransactionBody() {
        final byte[] dv = instance("SC6");
        assertEquals("Pay 10 EUR", DigipassSDK.decryptSecureChannelMessageBody(sv, dv, parse(server.transaction("SC6", "Pay 10 EUR", true)), FP).getMessageBody());
        // An unencrypted body comes back as it is.
        assertEquals("clear", DigipassSDK.decryptSecureChannelMessageBody(sv, dv, parse(server.transaction("SC6", "clear", false)), FP).getMessageBody());
        // Another fingerprint cannot decrypt the body and gives -4035.
        assertEquals(-4035, DigipassSDK.decryptSecureChannelMessageBody(sv, dv, parse(server.transaction("SC6", "x", true)), "other").getReturnCode());
    }

    @Test
    public void signsTransactionMessages() {
        final byte[] dv = instance("SC7");
        final SecureChannelMessage message = parse(server.transaction("SC7", "Pay 20 EUR", true));
        final String[] fields = {"Pay 20 EUR"};
        assertTrue(server.verify("SC7", 1, DigipassSDK.generateSignatureFromSecureChannelMessage(sv, dv, message, "Pass91", 0, 1, FP).getResponse(), null, fields, null));
        assertTrue(server.verify("SC7", 2, DigipassSDK.generateSignatureFromSecureChannelMessageWithScore(sv, dv, message, "Pass91", 0, 2, FP, (byte) 9).getResponse(), null, fields, (byte) 9));
        // A wrong password gives -4011, and a key used on this password vector gives -4015.
        assertEquals(-4011, DigipassSDK.generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(sv, dv, message, "Wrong1".getBytes(), 6, 0, 1, FP, (byte) 9).getReturnCode());
        assertEquals(-4015, DigipassSDK.generateSignatureFromSecureChannelMessageWithKey(sv, dv, message, KEY, 0, 1, FP).getReturnCode());
        // Signing a licence message gives -4032, the same code as activating a transaction as a
        // licence.
        assertEquals(-4032, DigipassSDK.generateSignatureFromSecureChannelMessage(sv, dv, parse(server.licence("SC7")), "Pass91", 0, 1, FP).getReturnCode());
    }

    @Test
    public void informationMessagesReadByServer() {
        final byte[] dv = instance("SC8");
        // The protection type asked for is carried in the message and read back after parsing.
        final String encrypted = DigipassSDK.generateSecureChannelInformationMessage(sv, dv, "hello", SecureChannelMessage.PROTECTION_ENCRYPTED, FP).getSecureChannelMessage();
        assertEquals(SecureChannelMessage.PROTECTION_ENCRYPTED, parse(encrypted).getProtectionType());
        assertEquals("hello", server.read(encrypted));
        assertEquals("plain", server.read(DigipassSDK.generateSecureChannelInformationMessage(sv, dv, "plain", (byte) 0, FP).getSecureChannelMessage()));
        // An unknown protection type, 5, gives -4034.
        assertEquals(-4034, DigipassSDK.generateSecureChannelInformationMessage(sv, dv, "x", (byte) 5, FP).getReturnCode());
    }
}
