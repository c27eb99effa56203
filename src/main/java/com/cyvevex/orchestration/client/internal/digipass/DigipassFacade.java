/*
 * Gives callers two per-user devices, one for transactions and one for challenges, each keyed by
 * an identifier hashed from the user's identifier, domain and a salt. openDigipassChannel loads
 * the device for that identifier and wraps it, with fresh session data, in a DigipassChannel,
 * which is returned as either interface. The status checks, deletion and user-information methods
 * each re-derive the same two identifiers, so they reach the same stored devices. Every path needs
 * a ServiceLocator holding a ClientContext under this class's name, since the lookup result is
 * cast without a check.
 */
package com.cyvevex.orchestration.client.internal.digipass;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.orchestration.client.obfuscated.ClientContext;
import com.cyvevex.orchestration.client.obfuscated.DigipassResponse;
import com.cyvevex.orchestration.client.obfuscated.HashUtils;
import com.cyvevex.orchestration.client.obfuscated.ServiceLocator;
import com.cyvevex.orchestration.client.obfuscated.SessionData;
import com.cyvevex.orchestration.client.user.OrchestrationUser;
import com.cyvevex.orchestration.client.user.UserInformation;

import java.util.List;

public class DigipassFacade {

    /**
     * Builds a new device and channel on every call, so two calls for the same user give two
     * separate objects over the same identifier, each with its own SessionData.
     */
    private DigipassChannel openDigipassChannel(@NonNull String digipassId, @NonNull ServiceLocator serviceLocator) {
        // The cast throws ClassCastException if the entry under this key is not a ClientContext.
        ClientContext clientContext = (ClientContext) serviceLocator.get(DigipassFacade.class.getName());
        SessionData sessionData = new SessionData(clientContext.getContext(), clientContext.getSessionKey());
        DigipassDevice digipassDevice = new DigipassDevice(clientContext.getContext(), 327, clientContext.getSecret(), digipassId);

        // Loading must come before the channel is built, so that status, serial and sequence reads
        // through the channel reflect the stored device.
        digipassDevice.load();

        return new DigipassChannel(digipassDevice, sessionData);
    }

    /**
     * A null digipass counts as not post-activated, so callers need no separate null check.
     */
    private static boolean isPostActivated(Digipass digipass) {
        return digipass != null && digipass.getStatus() == Digipass.DigipassStatus.POSTACTIVATED;
    }

    /**
     * The identifier is the first 16 characters of the hash of user identifier, domain and salt
     * joined with no separator. The salt alone separates the two devices of one user, so changing
     * either salt method makes existing devices unreachable under their old identifiers.
     */
    private static String deriveDigipassId(@NonNull OrchestrationUser orchestrationUser, boolean forTransactions) {
        String hashInput = orchestrationUser.getUserIdentifier() + orchestrationUser.getDomain();

        hashInput += (forTransactions ? transactionDigipassSalt() : challengeDigipassSalt());

        // Throws StringIndexOutOfBoundsException if the hash is shorter than 16 characters.
        return HashUtils.hash(hashInput).substring(0, 16);
    }

    /**
     * Decodes the salt of the transaction digipass identifier.
     *
     * @return the decoded salt.
     */
    static String transactionDigipassSalt() {
        // The salt is built one byte at a time, and new String decodes those bytes with the
        // platform default charset.
        final byte[] stringBytes = new byte[7];
        int piece;
        piece = 112;
        stringBytes[0] = (byte) piece;
        piece = 114;
        stringBytes[1] = (byte) piece;
        piece = 111;
        stringBytes[2] = (byte) piece;
        piece = 116;
        stringBytes[3] = (byte) piece;
        piece = 101;
        stringBytes[4] = (byte) piece;
        piece = 99;
        stringBytes[5] = (byte) piece;
        piece = 116;
        stringBytes[6] = (byte) piece;

        return new String(stringBytes);
    }

    /**
     * Decodes the salt of the challenge digipass identifier.
     *
     * @return the decoded salt.
     */
    static String challengeDigipassSalt() {
        final byte[] stringBytes = new byte[9];
        final int[] encoded = {233, 228, 232, 232, 227, 234, 221, 223, 248};
        // Each output byte depends on both the encoded value and its index i, so reordering the
        // array or the loop changes the salt and every challenge identifier derived from it.
        for (int i = 0; i < 9; i++) {
            stringBytes[i] = (byte) (encoded[i] - 138 + 22 - i ^ i);
        }

        return new String(stringBytes);
    }

    /**
     * Passes true to deriveDigipassId, selecting the transaction salt.
     */
    public TransactionDigipass getTransactionDigipass(@NonNull OrchestrationUser orchestrationUser, @NonNull ServiceLocator serviceLocator) {
        return openDigipassChannel(deriveDigipassId(orchestrationUser, true), serviceLocator);
    }

    /**
     * Passes false to deriveDigipassId, selecting the challenge salt.
     */
    public ChallengeDigipass getChallengeDigipass(@NonNull OrchestrationUser orchestrationUser, @NonNull ServiceLocator serviceLocator) {
        return openDigipassChannel(deriveDigipassId(orchestrationUser, false), serviceLocator);
    }

    public interface TransactionDigipass extends Digipass {
        DigipassResponse generateSignature(@NonNull CharSequence challenge, int signatureLength);

        DigipassResponse generateSignatureWithData(@NonNull CharSequence challenge, int signatureLength, @NonNull String additionalData);

        DigipassResponse generateSignatureWithFields(@NonNull CharSequence challenge, int signatureLength, @NonNull List<String> fields);

        DigipassResponse generateSignatureWithChallenge(@NonNull CharSequence challenge, int signatureLength, @NonNull String challengeToSign);

        void storeTransaction(@NonNull CharSequence transactionHash, @NonNull CharSequence originalChallenge);
    }

    public interface ChallengeDigipass extends Digipass {
        DigipassResponse generateChallengeResponse(int responseLength);

        DigipassResponse generateChallengeResponseWithData(int responseLength, @NonNull String additionalData);

        DigipassResponse generateResponseWithFields(int responseLength, @NonNull List<String> fields);

        DigipassResponse generateResponseWithData(int responseLength, @NonNull String additionalData);
    }

    public interface Digipass {
        byte getType();

        String getSerialNumber();

        void setSecretKey(@NonNull byte[] secretKey);

        void setSeed(@NonNull byte[] seed);

        DigipassStatus getStatus();

        void setStatus(@NonNull DigipassStatus status);

        int getSequenceNumber();

        void setSequenceNumber(int sequenceNumber);

        String computeResponse(@NonNull String dps);

        long getLastUsedTime();

        SecureChannelMessage createSecureChannelMessage(int keyType, @NonNull String passcode, byte appId);

        /**
         * POSTACTIVATED is the only status that the facade's checks accept as usable.
         */
        enum DigipassStatus {
            UNKNOWN((byte) 0x00),
            PREACTIVATED((byte) 0x01),
            ACTIVATED((byte) 0x02),
            POSTACTIVATED((byte) 0x03);

            private final byte numVal;

            DigipassStatus(byte numVal) {
                this.numVal = numVal;
            }
        }

        enum DigipassType {
            UNKNOWN((byte) 0x00),
            MDA((byte) 0x01),
            MDA_SECURE_CHANNEL((byte) 0x02),
            STD((byte) 0x03);

            private final byte numVal;

            DigipassType(byte numVal) {
                this.numVal = numVal;
            }
        }
    }

    /**
     * Both devices must be post-activated. Because of the early return, the challenge device is
     * never loaded when the transaction device fails the check.
     */
    boolean hasPostActivatedDigipass(@NonNull ServiceLocator serviceLocator, @NonNull OrchestrationUser orchestrationUser) {
        if (!isPostActivated(getTransactionDigipass(orchestrationUser, serviceLocator))) {
            return false;
        }

        return isPostActivated(getChallengeDigipass(orchestrationUser, serviceLocator));
    }

    /**
     * Deletes the challenge device first, then the transaction device, building each
     * DigipassDevice without load() because only the identifier is needed to delete it.
     */
    void deleteDigipasses(@NonNull ServiceLocator serviceLocator, @NonNull OrchestrationUser orchestrationUser) {
        ClientContext clientContext = (ClientContext) serviceLocator.get(DigipassFacade.class.getName());
        Context context = clientContext.getContext();
        String secret = clientContext.getSecret();
        String digipassId = deriveDigipassId(orchestrationUser, false);

        DigipassDevice digipassDevice = new DigipassDevice(context, 327, secret, digipassId);
        digipassDevice.delete();

        digipassId = deriveDigipassId(orchestrationUser, true);
        digipassDevice = new DigipassDevice(context, 327, secret, digipassId);
        digipassDevice.delete();
    }

    /**
     * Returns null unless both devices are post-activated. The serial number, protected sequence
     * number and last-used time come from the transaction device, and the unprotected sequence
     * number from the challenge device.
     */
    UserInformation getUserInformation(@NonNull ServiceLocator serviceLocator, @NonNull OrchestrationUser orchestrationUser) {
        final UserInfo userInformation = new UserInfo();

        final TransactionDigipass transactionDigipass = getTransactionDigipass(orchestrationUser, serviceLocator);

        if (isPostActivated(transactionDigipass)) {
            userInformation.digipassSerialNumber = transactionDigipass.getSerialNumber();
            userInformation.sequenceNumberProtected = transactionDigipass.getSequenceNumber();
            userInformation.usedTimeSeconds = transactionDigipass.getLastUsedTime();

            final ChallengeDigipass challengeDigipass = getChallengeDigipass(orchestrationUser, serviceLocator);

            if (isPostActivated(challengeDigipass)) {
                userInformation.sequenceNumberUnprotected = challengeDigipass.getSequenceNumber();
                // The time shift is fixed at zero and is not read from either device.
                userInformation.clientServerTimeShiftSeconds = 0L;
                userInformation.userIdentifier = orchestrationUser.getUserIdentifier();

                return userInformation;
            }
        }

        return null;
    }

    /**
     * Plain holder filled field by field in getUserInformation. Its fields stay at default values
     * until set there, and it is only returned once all of them are set.
     */
    private static class UserInfo implements UserInformation {
        String userIdentifier;
        String digipassSerialNumber;
        int sequenceNumberUnprotected;
        int sequenceNumberProtected;
        long clientServerTimeShiftSeconds;
        long usedTimeSeconds;

        @Override
        public String getUserIdentifier() {
            return userIdentifier;
        }

        @Override
        public String getDigipassSerialNumber() {
            return digipassSerialNumber;
        }

        @Override
        public int getDigipassSequenceNumberUnprotected() {
            return sequenceNumberUnprotected;
        }

        @Override
        public int getDigipassSequenceNumberProtected() {
            return sequenceNumberProtected;
        }

        @Override
        public long getUsedTimeSeconds() {
            return usedTimeSeconds;
        }

        @Override
        public long getClientServerTimeShiftSeconds() {
            return clientServerTimeShiftSeconds;
        }
    }
}
