package com.cyvevex.digipass.sdk.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers of the token engine: clearing, the weak-password rule, the JCA primitives, the
 * response function and the dynamic vector.
 */
public final class q {

    /** Static vector offsets: format version, application count, response digits, password bounds, attempts, weak flag. */
    public static final int SV_VERSION = 0, SV_APPS = 1, SV_DIGITS = 2, SV_MIN = 3, SV_MAX = 4, SV_ATTEMPTS = 5, SV_WEAK = 6, SV_LENGTH = 7;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HEX = "0123456789ABCDEF";

    private q() {
    }

    /** Clears a byte array; null is ignored. */
    public static void g(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /** Weak password: all characters equal, or each the one before plus one, or each minus one. */
    public static boolean b(byte[] password, int passwordAsStringLength) {
        if (password == null) {
            return true;
        }
        final String s = new String(password);
        final int n = Math.min(passwordAsStringLength, s.length());
        boolean same = true, up = true, down = true;
        for (int i = 1; i < n; i++) {
            final int d = s.charAt(i) - s.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        return same || up || down;
    }

    /** 0, or the first password rule of the static vector broken. */
    public static int checkPassword(byte[] sv, byte[] password, int length) {
        if (password == null) {
            return j.PASSWORD_NULL;
        }
        if (length < (sv[SV_MIN] & 0xff)) {
            return j.PASSWORD_TOO_SHORT;
        }
        if (length > (sv[SV_MAX] & 0xff)) {
            return j.PASSWORD_TOO_LONG;
        }
        return sv[SV_WEAK] != 0 && b(password, length) ? j.PASSWORD_WEAK : 0;
    }

    /** 0, or why a new password or key is refused. */
    public static int checkSecret(byte[] sv, byte[] password, int length, byte[] key, boolean useKey) {
        return useKey ? (key == null || key.length == 0 ? j.KEY_INVALID : 0) : checkPassword(sv, password, length);
    }

    /** True when the static vector has the known format. */
    public static boolean isStaticVector(byte[] sv) {
        return sv != null && sv.length == SV_LENGTH && sv[SV_VERSION] == 1 && sv[SV_APPS] > 0
                && sv[SV_DIGITS] >= 4 && sv[SV_DIGITS] <= 10 && sv[SV_MIN] <= sv[SV_MAX] && sv[SV_ATTEMPTS] > 0;
    }

    public static String hex(byte[] data) {
        final StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return text.toString();
    }

    /** Hex to bytes, or null when the text is not hex. */
    public static byte[] unhex(String text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        final byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < text.length(); i++) {
            final int digit = HEX.indexOf(Character.toUpperCase(text.charAt(i)));
            if (digit < 0) {
                return null;
            }
            bytes[i / 2] |= (byte) (digit << (i % 2 == 0 ? 4 : 0));
        }
        return bytes;
    }

    public static byte[] random(int length) {
        final byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PBKDF2 key from a secret, an optional text (fingerprint) and a salt. */
    public static byte[] deriveKey(byte[] secret, String text, byte[] salt, int iterations) {
        final char[] chars = (hex(secret == null ? new byte[0] : secret) + "|" + (text == null ? "" : text)).toCharArray();
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(chars, salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /** AES/GCM encryption: IV then cipher text and tag. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            final byte[] iv = random(12);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            final byte[] body = cipher.doFinal(data);
            return ByteBuffer.allocate(12 + body.length).put(iv).put(body).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/GCM decryption; null when the data or the key is wrong. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        if (data == null || data.length < 28) {
            return null;
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Key that protects an activation code or XERC. */
    public static byte[] activationKey(String serialNumber, CharSequence activationPassword, String ercOrNonce) {
        return sha256((serialNumber + "|" + activationPassword + "|" + ercOrNonce).getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] applicationKey(byte[] seed, int application) {
        return hmac(seed, ("application" + application).getBytes(StandardCharsets.UTF_8));
    }

    /** Key of the secure channel's transaction and information bodies. */
    public static byte[] channelKey(byte[] seed) {
        return hmac(seed, "channel".getBytes(StandardCharsets.UTF_8));
    }

    /** Time step of the device clock moved by a client/server time shift. */
    public static long timeStep(long clientServerTimeShift) {
        return (System.currentTimeMillis() / 1000 + clientServerTimeShift) / 30;
    }

    /** The response function: decimal truncation of a MAC over time step, challenge, fields and score. */
    public static String response(byte[] seed, int application, long timeStep, int digits, String challenge, String[] fields, Byte score) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(timeStep);
            if (challenge != null) {
                out.writeByte(1);
                out.writeUTF(challenge);
            }
            for (String field : fields == null ? new String[0] : fields) {
                out.writeByte(2);
                out.writeUTF(field);
            }
            if (score != null) {
                out.writeByte(3);
                out.writeByte(score);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final byte[] mac = hmac(applicationKey(seed, application), bytes.toByteArray());
        final int offset = mac[mac.length - 1] & 0x0f;
        final long value = ((mac[offset] & 0x7fL) << 24) | ((mac[offset + 1] & 0xffL) << 16)
                | ((mac[offset + 2] & 0xffL) << 8) | (mac[offset + 3] & 0xffL);
        final String text = String.format("%0" + digits + "d", value % (long) Math.pow(10, digits));
        return score == null ? text : text + String.format("%03d", score & 0xff);
    }

    /** A response RSA-OAEP-encrypted under a hex X.509 key, as hex; null for a bad key. */
    public static String encryptForServer(String serverPublicKey, String text) {
        try {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(unhex(serverPublicKey)));
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static KeyPair ecKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 of the ECDH secret of a PKCS#8 and an X.509 key; null for a bad key. */
    public static byte[] ecdh(byte[] privateKey, byte[] publicKey) {
        try {
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(publicKey)), true);
            return sha256(agreement.generateSecret());
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** Unlocks the seed of a dynamic vector into {@link DynamicVector#seedInClear}: 0 or a return code, failures counted. */
    public static int unlock(byte[] sv, DynamicVector dv, byte[] password, byte[] key, boolean useKey, String platformFingerprint) {
        if (!isStaticVector(sv)) {
            return j.STATIC_VECTOR_INVALID;
        }
        if (dv == null) {
            return j.DYNAMIC_VECTOR_INVALID;
        }
        if (dv.attempts >= sv[SV_ATTEMPTS]) {
            return j.LOCKED;
        }
        if (dv.seed == null) {
            return j.NOT_ACTIVATED;
        }
        if (useKey != dv.keyProtected) {
            return j.WRONG_PROTECTION;
        }
        final byte[] secret = useKey ? key : password;
        if (secret == null || secret.length == 0) {
            return useKey ? j.KEY_INVALID : j.PASSWORD_NULL;
        }
        dv.seedInClear = decrypt(vectorKey(dv, secret, platformFingerprint), dv.seed);
        if (dv.seedInClear == null) {
            dv.attempts++;
            return dv.attempts >= sv[SV_ATTEMPTS] ? j.LOCKED : useKey ? j.KEY_WRONG : j.PASSWORD_WRONG;
        }
        dv.attempts = 0;
        return 0;
    }

    /** Protects a seed in a dynamic vector, with a new salt, under a key alone or a password and the fingerprint. */
    public static void protect(DynamicVector dv, byte[] seed, byte[] secret, boolean useKey, String platformFingerprint) {
        dv.salt = random(16);
        dv.keyProtected = useKey;
        dv.attempts = 0;
        dv.seed = encrypt(vectorKey(dv, secret, platformFingerprint), seed);
        dv.channel = encrypt(vectorKey(dv, null, platformFingerprint), channelKey(seed));
    }

    /** The key over a dynamic vector's secrets: from the key alone for a key token, else from the password and the fingerprint. */
    private static byte[] vectorKey(DynamicVector dv, byte[] secret, String platformFingerprint) {
        return deriveKey(secret, dv.keyProtected ? null : platformFingerprint, dv.salt, 1000);
    }

    /** A dynamic vector's channel key, opened with the fingerprint alone (none for a key token), or null. */
    public static byte[] channelKey(DynamicVector dv, String platformFingerprint) {
        return dv.channel == null ? null : decrypt(vectorKey(dv, null, platformFingerprint), dv.channel);
    }

    /** The dynamic vector: the token's secret state. */
    public static final class DynamicVector {
        public String serialNumber;
        public boolean dpPlus;
        public boolean keyProtected;
        public int applications;
        public int attempts;
        public byte[] salt;
        public byte[] seed;
        public byte[] channel;
        public byte[] devicePrivateKey;
        public byte[] serverPublicKey;
        /** The seed once unlocked; never stored. */
        public byte[] seedInClear;

        /** The dynamic vector's bytes. */
        public byte[] bytes() {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(1);
                out.writeUTF(serialNumber);
                out.writeBoolean(dpPlus);
                out.writeBoolean(keyProtected);
                out.writeInt(applications);
                out.writeInt(attempts);
                for (byte[] field : new byte[][]{salt, seed, channel, devicePrivateKey, serverPublicKey}) {
                    out.writeInt(field == null ? -1 : field.length);
                    out.write(field == null ? new byte[0] : field);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }

        /** Reads a dynamic vector; null when the bytes are not one. */
        public static DynamicVector parse(byte[] data) {
            if (data == null) {
                return null;
            }
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                final DynamicVector dv = new DynamicVector();
                if (in.readByte() != 1) {
                    return null;
                }
                dv.serialNumber = in.readUTF();
                dv.dpPlus = in.readBoolean();
                dv.keyProtected = in.readBoolean();
                dv.applications = in.readInt();
                dv.attempts = in.readInt();
                final byte[][] fields = new byte[5][];
                for (int i = 0; i < 5; i++) {
                    final int length = in.readInt();
                    if (length > in.available()) {
                        return null;
                    }
                    if (length >= 0) {
                        in.readFully(fields[i] = new byte[length]);
                    }
                }
                dv.salt = fields[0];
                dv.seed = fields[1];
                dv.channel = fields[2];
                dv.devicePrivateKey = fields[3];
                dv.serverPublicKey = fields[4];
                return in.available() == 0 ? dv : null;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }
}
