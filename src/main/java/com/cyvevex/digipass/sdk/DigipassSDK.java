package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.a;
import com.cyvevex.digipass.sdk.obfuscated.j;
import com.cyvevex.digipass.sdk.obfuscated.k;
import com.cyvevex.digipass.sdk.obfuscated.l;
import com.cyvevex.digipass.sdk.obfuscated.m;
import com.cyvevex.digipass.sdk.obfuscated.n;
import com.cyvevex.digipass.sdk.obfuscated.q;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * Main class for DIGIPASS SDK
 *
 * <p>Gives access to activation, response and signature generation, password management,
 * Secure Channel and cryptographic helper functions of DIGIPASS.</p>
 */
public final class DigipassSDK {

    /**
     * Current version of DIGIPASS SDK
     */
    public static final String VERSION = "4.30.0";

    /**
     * Activate an instance offline using an activation code and a password given as bytes.
     *
     * @param staticVector                      Static vector
     * @param serialNumber                      Serial number
     * @param activationCode                    Activation code
     * @param erc                               ERC entered by the user
     * @param activationPassword                Activation password
     * @param password                          Password of the instance as bytes
     * @param passwordAsStringLength            Number of characters of the password
     * @param platformFingerprint               Platform dependent fingerprint of the current device
     * @param dynamicVector                     Dynamic vector
     * @return ActivationResponse               Contains the activation result (encrypted BLOB or error state)
     */
    public static ActivationResponse activateOfflineWithFingerprintAndBytePassword(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, byte[] password, int passwordAsStringLength, String platformFingerprint, byte[] dynamicVector)
    {
        // This is the password route. The key slot is null with its flag false, and the next flag
        // is false. That last flag is the only thing separating this call from the one in
        // activateOfflineDPPlusWithFingerprint, which passes true there.
        return a.a(staticVector, serialNumber, activationCode, erc, activationPassword, password, passwordAsStringLength, null, false, false, platformFingerprint, dynamicVector);
    }

    /**
     * Activate an instance offline using an activation code and a password.
     *
     * @param staticVector                      Static vector
     * @param serialNumber                      Serial number
     * @param activationCode                    Activation code
     * @param erc                               ERC entered by the user
     * @param activationPassword                Activation password
     * @param password                          Password of the instance
     * @param platformFingerprint               Platform dependent fingerprint of the current device
     * @param dynamicVector                     Dynamic vector
     * @return ActivationResponse               Contains the activation result (encrypted BLOB or error state)
     */
    public static ActivationResponse activateOfflineWithFingerprint(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, CharSequence password, String platformFingerprint, byte[] dynamicVector)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        // The character count comes from the original sequence, but getBytes encodes with the
        // platform default charset, so the two numbers can differ. "abc" gives 3 bytes and length
        // 3. "abé" gives 4 bytes under UTF-8 but length 3. A character outside the basic plane
        // adds 2 to the length. A null password gives a null array and length 0.
        final int arrayLength =  (password != null) ? password.length() : 0;

        // getBytes returns a new array, so whatever happens to that array afterwards leaves the
        // caller's CharSequence as it was.
        final ActivationResponse response = activateOfflineWithFingerprintAndBytePassword(staticVector, serialNumber, activationCode, erc, activationPassword, array, arrayLength, platformFingerprint, dynamicVector);

        // clear the temporary password bytes
        q.g(array);
        // The array goes to q.g only after the delegate has returned, and the response was
        // captured before that.
        return response;
    }

    /**
     * Same Activation but without the <i>platformFingerprint</i> parameter.
     *
     * @deprecated Use the variant with a platform fingerprint.
     *
     * @see #activateOfflineWithFingerprint(String, String, String, String, CharSequence, CharSequence, String, byte[])
     */
    @Deprecated
    public static ActivationResponse activateOffline(String staticVector, String serialNumberSuffix, String activationCode, String erc, CharSequence activationPassword, CharSequence password, byte[] dynamicVector)
    {
        // The serialNumberSuffix argument fills the serialNumber slot. The fingerprint is null, so
        // this behaves as activateOfflineWithFingerprint called with platformFingerprint null.
        return activateOfflineWithFingerprint(staticVector, serialNumberSuffix, activationCode, erc, activationPassword, password, null, dynamicVector);
    }

    /**
     * Activate an instance online and a password given as bytes.
     *
     * @param xfad                                  XFAD
     * @param xerc                                  XERC
     * @param activationPassword                    Activation password
     * @param nonce                                 Nonce
     * @param password                              Password of the instance as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @param platformFingerprint                   Fingerprint of the platform
     * @param dynamicVector                         Dynamic vector
     * @return ActivationResponse                   Contains the activation result (encrypted BLOB or error state)
     */
    public static ActivationResponse activateOnlineWithFingerprintAndBytePassword(String xfad, String xerc, CharSequence activationPassword, String nonce, byte[] password, int passwordAsStringLength, String platformFingerprint, byte[] dynamicVector)
    {
        // This is the online counterpart of the offline call. Here a.a takes xfad, xerc and nonce
        // instead of the vector, serial number, activation code and ERC, with the same password,
        // key and flag layout after them.
        return a.a(xfad, xerc, activationPassword, nonce, password, passwordAsStringLength, null, false, false, platformFingerprint, dynamicVector);
    }
    /**
     * Activate an instance online with a password.
     *
     * @param xfad                                  XFAD
     * @param xerc                                  XERC
     * @param activationPassword                    Activation password
     * @param nonce                                 Nonce
     * @param password                              Password of the instance
     * @param platformFingerprint                   Fingerprint of the platform
     * @param dynamicVector                         Dynamic vector
     * @return ActivationResponse                   Contains the activation result (encrypted BLOB or error state)
     */
    public static ActivationResponse activateOnlineWithFingerprint(String xfad, String xerc, CharSequence activationPassword, String nonce, CharSequence password, String platformFingerprint, byte[] dynamicVector)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        // This is the same conversion as in activateOfflineWithFingerprint, so the byte count and
        // the character count can differ for non-ASCII input.
        final int arrayLength =  (password != null) ? password.length() : 0;

        final ActivationResponse response = activateOnlineWithFingerprintAndBytePassword(xfad, xerc, activationPassword, nonce, array, arrayLength, platformFingerprint, dynamicVector);

        // clear the temporary password bytes
        q.g(array);
        // The array reaches q.g only after the online activation has returned.
        return response;
    }

    /**
     * Same Activation but without the <i>platformFingerprint</i> parameter.
     *
     * @deprecated Use the variant with a platform fingerprint.
     *
     * @see #activateOnlineWithFingerprint(String, String, CharSequence, String, CharSequence, String, byte[])
     */
    @Deprecated
    public static ActivationResponse activateOnline(String xfad, String xerc, CharSequence activationPassword, String nonce, CharSequence password, byte[] dynamicVector)
    {
        // The fingerprint is null here, so this behaves as activateOnlineWithFingerprint called
        // with platformFingerprint null.
        return activateOnlineWithFingerprint(xfad, xerc, activationPassword, nonce, password, null, dynamicVector);
    }

    /**
     * Calculate a Response for an OTP or 2FA application
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param password                              Password of the instance as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @param clientServerTimeShift                 Client/Server time shift
     * @param cryptoApplicationIndex                Application index among multi-application DIGIPASS
     * @param platformFingerprint                   Fingerprint of the platform
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnlyWithBytePassword(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // In every k.a call in this class, each optional argument is followed by a boolean. That
        // boolean is true exactly when the argument is supplied, for the key, the challenge, the
        // data fields and the server public key. For the score the rule holds with 0 as the unused
        // value. Here none of them is supplied, so every flag is false and the score is 0.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, null, false, null, false, platformFingerprint, null, false, (byte) 0, false);
    }

    /**
     * Calculate a Response for an OTP or 2FA application
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param password                              Password of the instance
     * @param clientServerTimeShift                 Client/Server time shift
     * @param cryptoApplicationIndex                Application index among multi-application DIGIPASS
     * @param platformFingerprint                   Fingerprint of the platform
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnly(byte[] staticVector, byte[] dynamicVector, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        // A null password reaches the generation call as a null array with length 0.
        final int arrayLength =  (password != null) ? password.length() : 0;

        final GenerationResponse response = generateResponseOnlyWithBytePassword(staticVector, dynamicVector, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return response;
    }

    /**
     * Calculate a Response for an OTP or 2FA application
     *
     * This calculates the response on the fly with a challenge.
     * @param challenge                             Challenge as clear text
     * @param password                              Password of the instance as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @param platformFingerprint                   Fingerprint of the platform
     *
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallengeWithBytePassword(byte[] staticVector, byte[] dynamicVector, String challenge, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // This differs from generateResponseOnlyWithBytePassword only in the challenge pair, which
        // is the challenge with true.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, challenge, true, null, false, platformFingerprint, null, false, (byte) 0, false);
    }

    /**
     * Calculate a Response for an OTP or 2FA application
     *
     * This calculates the response on the fly with a challenge.
     * @param challenge                             Challenge as clear text
     * @param password                              Password of the instance
     * @param platformFingerprint                   Fingerprint of the platform
     *
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallenge(byte[] staticVector, byte[] dynamicVector, String challenge, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        // The character count is that of the original password, not of the encoded bytes.
        final int arrayLength =  (password != null) ? password.length() : 0;

        final GenerationResponse response = generateResponseFromChallengeWithBytePassword(staticVector, dynamicVector, challenge, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * Calculate a Signature for the Signature application.
     *
     * @param dataFields                            Array containing the transaction data fields
     * @param password                              Password of the instance as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignatureWithBytePassword(byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // Here the data fields pair is set to the data fields with true, and the challenge pair
        // stays null with false.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, null, false, dataFields, true, platformFingerprint, null, false, (byte) 0, false);
    }

    /**
     * Calculate a Signature for the Signature application.
     *
     * @param dataFields                            Array containing the transaction data fields
     * @param password                              Password of the instance
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignature(byte[] staticVector, byte[] dynamicVector, String[] dataFields, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        // This is the same conversion as the other wrappers. The length is the character count,
        // not array.length.
        final int arrayLength =  (password != null) ? password.length() : 0;

        final GenerationResponse response = generateSignatureWithBytePassword(staticVector, dynamicVector, dataFields, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * Indicates if a password is weak or not
     *
     * @param password Password to check
     * @param passwordAsStringLength Number of characters of the password
     * @return true    If weak, false otherwise
     *
     * @deprecated Use {@link #isPasswordWeak(CharSequence)}.
     */
    @Deprecated
    public static boolean isBytePasswordWeak(byte[] password, int passwordAsStringLength)
    {
        // This deprecated check goes to q.b with the caller's character count. It does not convert
        // and forward to isPasswordWeak, so the two methods take separate routes.
        return q.b(password, passwordAsStringLength);
    }

    /**
     * Indicates if a password is weak or not
     *
     * @param password Password to check
     * @return true    If weak, false otherwise
     */
    public static boolean isPasswordWeak(CharSequence password)
    {
        // The CharSequence is passed through with no byte conversion, so no temporary array is
        // made here.
        return UtilitiesSDK.isPasswordWeak(password);
    }

    /**
     * Validate a password against a DIGIPASS
     *
     * @param staticVector          Static vector of the current instance
     * @param dynamicVector         Dynamic vector of the current instance
     * @param password              Password of the instance as bytes
     * @param passwordAsStringLength Number of characters of the password
     * @param platformFingerprint   Fingerprint of the platform
     *
     * @return ValidationResponse   Contains the validation result
     */
    public static ValidationResponse validateBytePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordAsStringLength, String platformFingerprint)
    {
        // The caller supplies the character count, and it is forwarded as is with no check against
        // password.length.
        return l.a(staticVector, dynamicVector, password, passwordAsStringLength, platformFingerprint);
    }

    /**
     * Validate a password against a DIGIPASS
     *
     * @param staticVector          Static vector of the current instance
     * @param dynamicVector         Dynamic vector of the current instance
     * @param password              Password of the instance
     * @param platformFingerprint   Fingerprint of the platform
     * @return ValidationResponse   Contains the validation result
     */
    public static ValidationResponse validatePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector, CharSequence password, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // A null password is validated as a null array with length 0.
        final ValidationResponse response = validateBytePasswordWithFingerprint(staticVector, dynamicVector, array, arrayLength, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * Same validatePassword but without the <i>platformFingerprint</i> parameter.
     *
     * @deprecated Use the variant with a platform fingerprint.
     *
     * @see #validatePasswordWithFingerprint(byte[], byte[], CharSequence, String)
     */
    @Deprecated
    public static ValidationResponse validatePassword(byte[] staticVector, byte[] dynamicVector, CharSequence password)
    {
        // The fingerprint is null here, so this behaves as validatePasswordWithFingerprint called
        // with platformFingerprint null.
        return validatePasswordWithFingerprint(staticVector, dynamicVector, password, null);
    }

    /**
     * Change the password of a DIGIPASS
     *
     * @param staticVector          Static vector of the current instance
     * @param dynamicVector         Dynamic vector of the current instance
     * @param oldPassword           Old password of the instance as bytes
     * @param newPassword           New password of the instance as bytes
     * @return Response             Contains the change password result (encrypted BLOB or error state)
     */
    public static GenericResponse changeBytePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector, byte[] oldPassword, int oldPasswordAsStringLength, byte[] newPassword, int newPasswordAsStringLength, String platformFingerprint)
    {
        // This l.a takes two password pairs, old and new, each with its own character count, plus
        // the fingerprint.
        return l.a(staticVector, dynamicVector, oldPassword, oldPasswordAsStringLength, newPassword, newPasswordAsStringLength, platformFingerprint);
    }

    /**
     * Change the password of a DIGIPASS
     *
     * @param staticVector          Static vector of the current instance
     * @param dynamicVector         Dynamic vector of the current instance
     * @param oldPassword           Old password of the instance
     * @param newPassword           New password of the instance
     * @return Response             Contains the change password result (encrypted BLOB or error state)
     */
    public static GenericResponse changePasswordWithFingerprint(byte[] staticVector, byte[] dynamicVector, CharSequence oldPassword, CharSequence newPassword, String platformFingerprint)
    {
        // convert to byte arrays
        final byte[] oldArray = (oldPassword != null) ? oldPassword.toString().getBytes() : null;
        // Each length is taken from its own sequence. Old and new passwords can have different
        // byte and character counts.
        final int oldArrayLength =  (oldPassword != null) ? oldPassword.length() : 0;

        final byte[] newArray = (newPassword != null) ? newPassword.toString().getBytes() : null;
        // The new password is converted independently of the old one, so a null new password gives
        // a null array and 0 even when the old one is set.
        final int newArrayLength =  (newPassword != null) ? newPassword.length() : 0;

        // The call is made once with both arrays.
        final GenericResponse response = changeBytePasswordWithFingerprint(staticVector, dynamicVector, oldArray, oldArrayLength, newArray, newArrayLength, platformFingerprint);

        // clear the temporary password bytes
        q.g(oldArray);
        // Both arrays go to q.g only after the single change call has returned.
        q.g(newArray);
        return  response;
    }

    /**
     * Same changePassword but without the <i>platformFingerprint</i> parameter.
     *
     * @deprecated Use the variant with a platform fingerprint.
     *
     * @see #changePasswordWithFingerprint(byte[], byte[], CharSequence, CharSequence, String)
     */
    @Deprecated
    public static GenericResponse changePassword(byte[] staticVector, byte[] dynamicVector, String oldPassword, String newPassword)
    {
        // String is a CharSequence, so these arguments reach the fingerprint variant unchanged,
        // with a null fingerprint.
        return changePasswordWithFingerprint(staticVector, dynamicVector, oldPassword, newPassword, null);
    }
    
    /**
    * Activate an instance offline using an activation code with an encryption key and return an encrypted BLOB
    *
    * @param staticVector                          Static vector
    * @param serialNumber                          Serial number
    * @param activationCode                        Activation code
    * @param erc                                   ERC entered by the user
    * @param activationPassword                    Activation password
    * @param encryptionKey                         Encryption key
    * @param dynamicVector                         Dynamic vector
    * @return Response                             Contains the activation result (encrypted BLOB or error state)
    */
    public static ActivationResponse activateOfflineWithKey(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, byte[] encryptionKey, byte[] dynamicVector)
    {
        // This is the key route. The password slot is null with length 0 and the key flag is true.
        // The fingerprint is always null here, because this overload has no parameter for one.
        return a.a(staticVector, serialNumber, activationCode, erc, activationPassword, null, 0, encryptionKey, true, false, null, dynamicVector);
    }

    /**
    * Activate an instance online with an encryption key to get the encrypted BLOB
    *
    * @param xfad                                  XFAD
    * @param xerc                                  XERC
    * @param activationPassword                    Activation password
    * @param nonce                                 Nonce
    * @param encryptionKey                         Encryption key
    * @param dynamicVector                         Dynamic vector
    * @return Response                             Contains the activation result (encrypted BLOB or error state)
    */
    public static ActivationResponse activateOnlineWithKey( String xfad, String xerc, CharSequence activationPassword, String nonce, byte[] encryptionKey, byte[] dynamicVector)
    {
        // The password slot is null with length 0 and the key flag is true. The flag after it is
        // false, which separates this call from activateOnlineDPPlusWithKey.
        return a.a(xfad, xerc, activationPassword, nonce, null, 0, encryptionKey, true, false, null, dynamicVector);
    }

    /**
    * Calculate a Response for an OTP or 2FA application
    *
    * This calculates the response on the fly with no challenge.
    * @param staticVector          Static vector of the current instance
    * @param dynamicVector         Dynamic vector of the current instance
    * @param encryptionKey         Encryption key
    * @param clientServerTimeShift Client/Server time shift
    * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
    */
    public static GenerationResponse generateResponseOnlyWithKey(byte[] staticVector, byte[] dynamicVector, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // The password slot is null with length 0 and the key flag is true. Unlike key activation,
        // the fingerprint is still passed through here.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, null, false, null, false, platformFingerprint, null, false, (byte) 0, false);
    }
    
    /**
    * Calculate a Response for an OTP or 2FA application
    *
    * This calculates the response on the fly with a challenge.
    * @param staticVector          Static vector of the current instance
    * @param dynamicVector         Dynamic vector of the current instance
    * @param challenge             Challenge as clear text
    * @param encryptionKey         Encryption key
    * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
    */
    public static GenerationResponse generateResponseFromChallengeWithKey(byte[] staticVector, byte[] dynamicVector, String challenge, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // This is the key route with the challenge pair set. The data fields pair stays null with
        // false.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, challenge, true, null, false, platformFingerprint, null, false, (byte) 0, false);
    }
    
    /**
    * Calculate a Signature for the Signature application
    *
    * @param staticVector          Static vector of the current instance
    * @param dynamicVector         Dynamic vector of the current instance
    * @param dataFields            Array containing the transaction data fields
    * @param encryptionKey         Encryption key
    * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
    */
    public static GenerationResponse generateSignatureWithKey(byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // This is the key route with the data fields pair set. The challenge pair stays null with
        // false.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, null, false, dataFields, true, platformFingerprint, null, false, (byte) 0, false);
    }
    
    /**
    * Change the encryption key of an instance.
    * @param staticVector        Static vector of the current instance
    * @param dynamicVector       Dynamic vector of the current instance
    * @param oldEncryptionKey    Old encryption key as byte array
    * @param newEncryptionKey    New encryption key as byte array
    * @return GenericResponse                  Contains the result (encrypted BLOB or error state)
    */
    public static GenericResponse changeEncryptionKey(byte[] staticVector, byte[] dynamicVector, byte[] oldEncryptionKey, byte[] newEncryptionKey)
    {
        // This l.a takes only the two keys: there is no fingerprint and no length, unlike the
        // password change.
        return l.a(staticVector, dynamicVector, oldEncryptionKey, newEncryptionKey);
    }
    
    
    /**
     * Calculate a Response for any application type
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                 Static vector of the current instance
     * @param dynamicVector                Dynamic vector of the current instance
     * @param password                     Password of the instance
     * @param clientServerTimeShift        Client/Server time shift
     * @param serverPublicKey              Server public key
     * @param platformFingerprint          Fingerprint of the platform
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnlyES(byte[] staticVector, byte[] dynamicVector, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;
        
        // The ES variants call k.a directly with the server public key and its flag true. This
        // class has no byte-password ES overload, so the conversion happens in this method.
        final GenerationResponse response = k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, array, arrayLength, null, false, null, false, null, false, platformFingerprint, serverPublicKey, true, (byte) 0, false);
        
        // clear the temporary password bytes
        q.g(array);
        return response;
    }
    
    /**
     * Calculate a Response for any application type
     *
     * This calculates the response on the fly with a challenge.
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param challenge                             Challenge as clear text
     * @param password                              Password of the instance
     * @param serverPublicKey                       Server public key
     * @param platformFingerprint                   Fingerprint of the platform
     *
     *@return GenerationResponse                    Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallengeES(byte[] staticVector, byte[] dynamicVector, String challenge, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;
        
        // This is the ES path with a challenge, so both the challenge flag and the server key flag
        // are true.
        final GenerationResponse response = k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, array, arrayLength, null, false, challenge, true, null, false, platformFingerprint, serverPublicKey, true, (byte) 0, false);
        
        // clear the temporary password bytes
        q.g(array);
        return  response;
    }
    
    /**
     * Calculate a Signature for any application type
     *
     * @param dataFields                           Array containing the transaction data fields
     * @param password                             Password of the instance
     * @param serverPublicKey                      Server public key
     * @param platformFingerprint                  Fingerprint of the platform
     * @return GenerationResponse                  Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignatureES(byte[] staticVector, byte[] dynamicVector, String[] dataFields, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;
        
        // This is the ES path with data fields. The challenge pair stays null with false.
        final GenerationResponse response = k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, array, arrayLength, null, false, null, false, dataFields, true, platformFingerprint, serverPublicKey, true, (byte) 0, false);
        
        // clear the temporary password bytes
        q.g(array);
        return  response;
    }
    
    /**
     * Calculate a Response for any application type
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                 Static vector of the current instance
     * @param dynamicVector                Dynamic vector of the current instance
     * @param encryptionKey                Encryption key
     * @param clientServerTimeShift        Client/Server time shift
     * @param serverPublicKey              Server public key
     * @param platformFingerprint          Fingerprint of the platform
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnlyESWithKey(byte[] staticVector, byte[] dynamicVector, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        
        // This is the ES key route: the password is null with length 0, and the key and server key
        // flags are true. There is no password array, so there is nothing to hand to q.g.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, null, false, null, false, platformFingerprint, serverPublicKey, true, (byte) 0, false);
    }
    
    /**
     * Calculate a Response for any application type
     *
     * This calculates the response on the fly with a challenge.
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param challenge                             Challenge as clear text
     * @param encryptionKey                         Encryption key
     * @param serverPublicKey                       Server public key
     * @param platformFingerprint                   Fingerprint of the platform
     *@return GenerationResponse                    Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallengeESWithKey(byte[] staticVector, byte[] dynamicVector, String challenge, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        
        // This is the ES key route with the challenge pair set.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, challenge, true, null, false, platformFingerprint, serverPublicKey, true, (byte) 0, false);
    }
    
    /**
     * Calculate a Signature for any application type
     *
     * @param dataFields                            Array containing the transaction data fields
     * @param encryptionKey                         Encryption key
     * @param serverPublicKey                       Server public key
     * @param platformFingerprint                   Fingerprint of the platform
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignatureESWithKey(byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String serverPublicKey, String platformFingerprint)
    {
        
        // This is the ES key route with the data fields pair set.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, null, false, dataFields, true, platformFingerprint, serverPublicKey, true, (byte) 0, false);
    }

    /**
     * @deprecated DP Plus activation is deprecated.
     *             See {@link #activateOfflineWithFingerprint(String, String, String, String, CharSequence, CharSequence, String, byte[])}.
     */
    @Deprecated
    public static ActivationResponse activateOfflineDPPlusWithFingerprint(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, CharSequence password, String platformFingerprint, byte[] dynamicVector)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;
        
        // This calls a.a directly rather than the byte-password overload, because that overload
        // hard-codes false in the flag this variant sets to true.
        final ActivationResponse response = a.a(staticVector, serialNumber, activationCode, erc, activationPassword, array, arrayLength, null, false, true, platformFingerprint, dynamicVector);
        
        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * @deprecated DP Plus activation is deprecated.
     */
    @Deprecated
    public static ActivationResponse activateOfflineDPPlusWithKey(String staticVector, String serialNumber, String activationCode, String erc, CharSequence activationPassword, byte[] encryptionKey, byte[] dynamicVector)
    {
        // This matches activateOfflineWithKey except that the flag after the key flag is true.
        return a.a(staticVector, serialNumber, activationCode, erc, activationPassword, null, 0, encryptionKey, true, true, null, dynamicVector);
    }

    /**
     * @deprecated DP Plus activation is deprecated.
     *             See {@link #activateOnlineWithFingerprint(String, String, CharSequence, String, CharSequence, String, byte[])}.
     */
    @Deprecated
    public static ActivationResponse activateOnlineDPPlusWithFingerprint( String xfad, String xerc, CharSequence activationPassword, String nonce, CharSequence password, String platformFingerprint, byte[] dynamicVector)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;
        
        // This calls a.a directly for the same reason as the offline DP Plus variant: the
        // byte-password overload always passes false in this flag.
        final ActivationResponse response = a.a(xfad, xerc, activationPassword, nonce, array, arrayLength, null, false, true, platformFingerprint, dynamicVector);
        
        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * @deprecated DP Plus activation is deprecated.
     *             See {@link #activateOnlineWithFingerprint(String, String, CharSequence, String, CharSequence, String, byte[])}.
     */
    @Deprecated
    public static ActivationResponse activateOnlineDPPlus(String xfad, String xerc, CharSequence activationPassword, String nonce, CharSequence password, byte[] dynamicVector)
    {
        // This forwards a null fingerprint to the DP Plus fingerprint variant.
        return activateOnlineDPPlusWithFingerprint(xfad, xerc, activationPassword, nonce, password, null, dynamicVector);
    }

    /**
     * @deprecated DP Plus activation is deprecated.
     */
    @Deprecated
    public static ActivationResponse activateOnlineDPPlusWithKey( String xfad, String xerc, CharSequence activationPassword, String nonce, byte[] encryptionKey, byte[] dynamicVector)
    {
        // This matches activateOnlineWithKey except that the flag after the key flag is true.
        return a.a(xfad, xerc, activationPassword, nonce, null, 0, encryptionKey, true, true, null, dynamicVector);
    }

    /**
     * Parse a Secure Channel message
     * @param message   A Secure Channel message sent by the server
     * @return SecureChannelParseResponse                  Contain a parsed response
     */
    public static SecureChannelParseResponse parseSecureChannelMessage(String message)
    {
        // Parsing takes only the message, with no vectors, password or fingerprint.
        return n.a(message);
    }

    /**
     * Activate a license for a multidevice user.
     * @param secureChannelMessage     The parsed Secure Channel message
     * @param staticVector             Static vector
     * @param platformFingerprint      Fingerprint of the platform
     * @param jailbreakStatus          Jailbreak status of the device
     * @param clientServerTimeShift    Client/Server time shift
     * @return Response                             Contains the activation result (encrypted BLOB or error state)
     */
    public static MultiDeviceLicenseActivationResponse multiDeviceActivateLicense(SecureChannelMessage secureChannelMessage, String staticVector, String platformFingerprint, byte jailbreakStatus, long clientServerTimeShift)
    {
        // The jailbreak status byte and the time shift are forwarded unchanged.
        return m.a(secureChannelMessage, staticVector, platformFingerprint, jailbreakStatus, clientServerTimeShift);
    }

    /**
     * Deploy an instance on the device and get an encrypted BLOB containing the instance
     *
     * @param staticVector                          Static vector
     * @param dynamicVector                         Dynamic vector
     * @param secureChannelMessage                  Secure Channel message
     * @param password                              New password as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @param platformFingerprint                   Fingerprint of the device
     */
    public static ActivationResponse multiDeviceActivateInstanceWithBytePassword(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] password, int passwordAsStringLength, String platformFingerprint)
    {
        // This is the password route: the key pair is null with false.
        return m.a(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength, null, false, platformFingerprint);
    }

    /**
     * Deploy an instance on the device and get an encrypted BLOB containing the instance
     *
     * @param staticVector                          Static vector
     * @param dynamicVector                         Dynamic vector
     * @param secureChannelMessage                  Secure Channel message
     * @param password                              New password
     * @param platformFingerprint                   Fingerprint of the device
     */
    public static ActivationResponse multiDeviceActivateInstance(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, CharSequence password, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // A null password reaches instance activation as a null array with length 0.
        final ActivationResponse response = multiDeviceActivateInstanceWithBytePassword(staticVector, dynamicVector, secureChannelMessage, array, arrayLength, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
    * Deploy an instance on the device and get an encrypted BLOB containing the instance
    *
    * @param staticVector                          Static vector
    * @param dynamicVector                         Dynamic vector
    * @param secureChannelMessage                  Secure Channel message
    * @param encryptionKey                         Encryption key
    * @param platformFingerprint                   Fingerprint of the device
    */
    public static ActivationResponse multiDeviceActivateInstanceWithKey(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] encryptionKey, String platformFingerprint)
    {
        // This is the key route: the password is null with length 0 and the key flag is true.
        return m.a(staticVector, dynamicVector, secureChannelMessage, null, 0, encryptionKey, true, platformFingerprint);
    }

    /**
     * Decrypt the Secure Channel message body
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Encrypted Secure Channel message
     * @return SecureChannelDecryptionResponse      Contains the decrypted Secure Channel message
     */
    public static SecureChannelDecryptionResponse decryptSecureChannelMessageBody(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, String platformFingerprint)
    {
        // This uses m.b rather than m.a, and it takes neither a password nor a key.
        return m.b(staticVector, dynamicVector, secureChannelMessage, platformFingerprint);
    }

    /**
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Secure Channel message the signature is based on
     * @param password                              Password as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @return GenerationResponse                   Contains the transaction result
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithBytePassword(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // The score slot is 0 with flag false. The key pair is null with false because the
        // password route is used.
        return m.a(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength, null, false, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, (byte) 0, false);
    }

    /**
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Secure Channel message the signature is based on
     * @param password                              Password
     * @return GenerationResponse                   Contains the transaction result
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessage(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // The array reaches q.g only after the signature call has returned.
        final GenerationResponse response = generateSignatureFromSecureChannelMessageWithBytePassword(staticVector, dynamicVector, secureChannelMessage, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint);

        // clear the temporary password bytes
        q.g(array);
        return response;
    }

    /**
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Secure Channel message the signature is based on
     * @param encryptionKey                         Encryption key
     * @return GenerationResponse                   Contains the transaction result
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithKey(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint)
    {
        // The password is null with length 0 and the key flag is true. The score stays 0 with
        // false.
        return m.a(staticVector, dynamicVector, secureChannelMessage, null, 0, encryptionKey, true, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, (byte) 0, false);
    }

    /**
     * Generate an information Secure Channel message
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessageBody              Secure Channel clear text message
     * @param protectionType                        Protection to apply on the Secure Channel message
     * @return SecureChannelGenerateResponse        Contains the Secure Channel message
     */
    public static SecureChannelGenerateResponse generateSecureChannelInformationMessage(byte[] staticVector, byte[] dynamicVector, String secureChannelMessageBody, byte protectionType, String platformFingerprint)
    {
        // The protection type byte is forwarded unchanged and is not checked here.
        return m.a(staticVector, dynamicVector, secureChannelMessageBody, protectionType, platformFingerprint);
    }

    /**
     * Calculate a Response with a score for an OTP or 2FA application
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                 Static vector of the current instance
     * @param dynamicVector                Dynamic vector of the current instance
     * @param password                     Password of the instance as bytes
     * @param passwordAsStringLength       Number of characters of the password
     * @param clientServerTimeShift        Client/Server time shift
     * @param cryptoApplicationIndex       Application index among multi-application DIGIPASS
     * @param platformFingerprint          Fingerprint of the platform
     * @param score                        The score
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnlyWithScoreAndBytePassword(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // The score and its true flag are the only difference from
        // generateResponseOnlyWithBytePassword.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, null, false, null, false, platformFingerprint, null, false, score, true);
    }

    /**
     * Calculate a Response with a score for an OTP or 2FA application
     *
     * This calculates the response on the fly with no challenge.
     * @param staticVector                 Static vector of the current instance
     * @param dynamicVector                Dynamic vector of the current instance
     * @param password                     Password of the instance
     * @param clientServerTimeShift        Client/Server time shift
     * @param cryptoApplicationIndex       Application index among multi-application DIGIPASS
     * @param platformFingerprint          Fingerprint of the platform
     * @param score                        The score
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseOnlyWithScore(byte[] staticVector, byte[] dynamicVector, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // The score byte is passed through as is, and only the password is converted.
        final GenerationResponse response = generateResponseOnlyWithScoreAndBytePassword(staticVector, dynamicVector, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);

        // clear the temporary password bytes
        q.g(array);
        return response;
    }

    /**
     * Calculate a Response with a score for an OTP or 2FA application
     *
     * This calculates the response on the fly with a challenge.
     * @param challenge                             Challenge as clear text
     * @param password                              Password of the instance as bytes
     * @param platformFingerprint                   Fingerprint of the platform
     * @param score                                 The score
     *
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallengeWithScoreAndBytePassword(byte[] staticVector, byte[] dynamicVector, String challenge, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // This is the challenge route with the score pair set to the score and true.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, challenge, true, null, false, platformFingerprint, null, false, score, true);
    }

    /**
     * Calculate a Response with a score for an OTP or 2FA application
     *
     * This calculates the response on the fly with a challenge.
     * @param challenge                             Challenge as clear text
     * @param password                              Password of the instance
     * @param platformFingerprint                   Fingerprint of the platform
     * @param score                                 The score
     *
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateResponseFromChallengeWithScore(byte[] staticVector, byte[] dynamicVector, String challenge, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        final GenerationResponse response = generateResponseFromChallengeWithScoreAndBytePassword(staticVector, dynamicVector, challenge, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * Calculate a Signature with a score for the Signature application.
     *
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param dataFields                            Array containing the transaction data fields
     * @param password                              Password of the instance as bytes
     * @param passwordAsStringLength                Number of characters of the password
     * @param clientServerTimeShift                 Client/Server time shift
     * @param cryptoApplicationIndex                Application index among multi-application DIGIPASS
     * @param platformFingerprint                   Fingerprint of the platform
     * @param score                                 The score
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignatureWithScoreAndBytePassword(byte[] staticVector, byte[] dynamicVector, String[] dataFields, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // This is the data fields route with the score pair set to the score and true.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, null, false, dataFields, true, platformFingerprint, null, false, score, true);
    }

    /**
     * Calculate a Signature with a score for the Signature application.
     *
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param dataFields                            Array containing the transaction data fields
     * @param password                              Password of the instance
     * @param clientServerTimeShift                 Client/Server time shift
     * @param cryptoApplicationIndex                Application index among multi-application DIGIPASS
     * @param platformFingerprint                   Fingerprint of the platform
     * @param score                                 The score
     * @return GenerationResponse                   Contains the generation result (OTP responses, signature and error state)
     */
    public static GenerationResponse generateSignatureWithScore(byte[] staticVector, byte[] dynamicVector, String[] dataFields, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        final GenerationResponse response = generateSignatureWithScoreAndBytePassword(staticVector, dynamicVector, dataFields, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Secure Channel message the signature is based on
     * @param password                              Password as bytes
     * @param score                                 The score
     * @return GenerationResponse                   Contains the transaction result
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // Here the score and its true flag are the last two arguments. The non-score overload
        // passes 0 and false in the same places.
        return m.a(staticVector, dynamicVector, secureChannelMessage, password, passwordAsStringLength, null, false, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score, true);
    }

    /**
     * @param staticVector                          Static vector of the current instance
     * @param dynamicVector                         Dynamic vector of the current instance
     * @param secureChannelMessage                  Secure Channel message the signature is based on
     * @param password                              Password
     * @param score                                 The score
     * @return GenerationResponse                   Contains the transaction result
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScore(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage secureChannelMessage, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, byte score)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // The array reaches q.g only after the signature call has returned.
        final GenerationResponse response = generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(staticVector, dynamicVector, secureChannelMessage, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, score);

        // clear the temporary password bytes
        q.g(array);
        return response;
    }

    /**
     * Hash input data with the specified mechanism
     * @param mechanism   Mechanism of the hash operation
     * @param dataIn      Input data for hashing
     * @return Response   [OUT] Response containing hashed result
     */
    @Deprecated
    public static CryptoResponse hash( byte mechanism, byte[] dataIn )
    {
        // This only forwards to computeHash, so it returns the same codes as sha256Hash for the
        // same mechanism.
        return computeHash(mechanism, dataIn);
    }

    /**
     * Calculates a SHA256 hash for the input data.
     * @param dataIn      Input data for hashing
     * @return Response   [OUT] Response containing hashed result
     */
    public static CryptoResponse sha256Hash( byte[] dataIn )
    {
        // The mechanism is fixed at 3 here, so callers cannot choose one as they can with the
        // deprecated hash.
        return computeHash((byte) 3, dataIn);
    }


    // maps the utilities return codes to SDK return codes
    private static CryptoResponse computeHash( byte mechanism, byte[] dataIn )
    {
        // Both hash and sha256Hash reach the utility through this method, so the same code table
        // applies to both.
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(mechanism, dataIn);
        final int returnCode;
        switch (response.getReturnCode())
        {
            case 0:     { returnCode = 0;     break; }
            // Hashing recognises only three utility codes. 0 passes through, -4201 becomes -4051
            // and -4205 becomes -4055. Any other code falls to -4999, even one such as -4202 that
            // encrypt would map to -4052.
            case -4201: { returnCode = -4051; break; }
            case -4205: { returnCode = -4055; break; }
            default:    { returnCode = -4999; break; }

        }
        // The output data is copied from the utility response whatever the return code, so a
        // failed call still carries whatever output the utility gave.
        return new CryptoResponse(returnCode, response.getOutputData());
    }

    /**
     * Do a crypto encryption
     * @param mechanism       Cryptographic mechanisms to be used
     * @param mode            Cryptographic modes to be used
     * @param key             Encryption key
     * @param initialVector   Initial Vector
     * @param dataIn          Input Data for encryption
     * @return Response   [OUT] Response containing encrypted result
     */
    public static CryptoResponse encrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn)
    {
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt(mechanism, mode, key, initialVector, dataIn);
        final int returnCode;
        switch (response.getReturnCode())
        {
            case 0:     { returnCode = 0;     break; }
            case -4201: { returnCode = -4051; break; }
            case -4202: { returnCode = -4052; break; }
            case -4203: { returnCode = -4053; break; }
            case -4204: { returnCode = -4054; break; }
            case -4205: { returnCode = -4055; break; }
            case -4206: { returnCode = -4056; break; }
            // Every other known code here moves up by 150 (for example -4203 becomes -4053), but
            // -4207 becomes -4059, not -4057.
            case -4207: { returnCode = -4059; break; }
            default:    { returnCode = -4999; break; }

        }
        return new CryptoResponse(returnCode, response.getOutputData());
    }

    /**
     * Do a crypto decryption
     *
     * @param mechanism       Cryptographic mechanisms to be used
     * @param mode            Cryptographic modes to be used
     * @param key             Encryption key
     * @param initialVector   Initial Vector
     * @param dataIn          Input Data for decryption
     * @return Response   [OUT] Response containing decrypted result
     */
    public static CryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] dataIn)
    {
        final UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt(mechanism, mode, key, initialVector, dataIn);
        final int returnCode;
        switch (response.getReturnCode())
        {
            case 0:     { returnCode = 0;     break; }
            case -4201: { returnCode = -4051; break; }
            case -4202: { returnCode = -4052; break; }
            case -4203: { returnCode = -4053; break; }
            case -4204: { returnCode = -4054; break; }
            case -4205: { returnCode = -4055; break; }
            case -4206: { returnCode = -4056; break; }
            // This table matches the one in encrypt, including -4207 to -4059, so both directions
            // report the same codes. A change to one switch needs the same change in the other.
            case -4207: { returnCode = -4059; break; }
            default:    { returnCode = -4999; break; }
        }
        return new CryptoResponse(returnCode, response.getOutputData());
    }

    /**
     * Enable SDK application for a defined application index.
     *
     * @param staticVector            Static vector of the current instance
     * @param dynamicVector           Dynamic vector of the current instance
     * @param cryptoApplicationIndex  Application index
     *
     * @return                      Returns the return code and the binary data outputted
     */
    public static ManageApplicationResponse enableApplication(byte[] staticVector, byte[] dynamicVector, int cryptoApplicationIndex)
    {
        // Enable and disable share one call and differ only in this boolean, which is true here.
        return j.a(staticVector, dynamicVector, cryptoApplicationIndex, true);
    }

    /**
     * Disable SDK application for a defined application index.
     *
     * @param staticVector            Static vector of the current instance
     * @param dynamicVector           Dynamic vector of the current instance
     * @param cryptoApplicationIndex  Application index
     *
     * @return                      Returns the return code and the binary data outputted
     */
    public static ManageApplicationResponse disableApplication(byte[] staticVector, byte[] dynamicVector, int cryptoApplicationIndex)
    {
        // This passes false in the same slot where enableApplication passes true.
        return j.a(staticVector, dynamicVector, cryptoApplicationIndex, false);
    }

    /**
     * Generate a derivation code for the credential
     *
     * @param staticVector                        Static vector of the current instance
     * @param dynamicVector                       Dynamic vector of the current instance
     * @param password                            Password of the instance as bytes
     * @param passwordAsStringLength              Number of characters of the password
     * @param clientServerTimeShift               Client/Server time shift
     * @param cryptoApplicationIndex              Application index among multi-application DIGIPASS
     * @param platformFingerprint                 Fingerprint of the platform
     * @param challenge                           Challenge as clear text
     *
     * @return                                    GenerateDerivationCodeResponse [OUT] Response containing generated result
     */
    public static GenerateDerivationCodeResponse generateDerivationCodeWithBytePassword(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordAsStringLength, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, String challenge)
    {
        // This k.a overload takes the challenge without a flag and has no slots for data fields, a
        // server key or a score. The password and key pairs follow the same rule as in the
        // generation calls.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, password, passwordAsStringLength, null, false, challenge, platformFingerprint);
    }

    /**
     * Generate a derivation code for the credential
     *
     * @param staticVector                        Static vector of the current instance
     * @param dynamicVector                       Dynamic vector of the current instance
     * @param password                            Password of the instance
     * @param clientServerTimeShift               Client/Server time shift
     * @param cryptoApplicationIndex              Application index among multi-application DIGIPASS
     * @param platformFingerprint                 Fingerprint of the platform
     * @param challenge                           Challenge as clear text
     *
     * @return                                    GenerateDerivationCodeResponse Response containing generated result
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] staticVector, byte[] dynamicVector, CharSequence password, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, String challenge)
    {
        // convert to byte array
        final byte[] array = (password != null) ? password.toString().getBytes() : null;
        final int arrayLength =  (password != null) ? password.length() : 0;

        // A null password reaches the derivation call as a null array with length 0.
        final GenerateDerivationCodeResponse response = generateDerivationCodeWithBytePassword(staticVector, dynamicVector, array, arrayLength, clientServerTimeShift, cryptoApplicationIndex, platformFingerprint, challenge);

        // clear the temporary password bytes
        q.g(array);
        return  response;
    }

    /**
     * Generate a derivation code for the credential
     *
     * @param staticVector                         Static vector of the current instance
     * @param dynamicVector                        Dynamic vector of the current instance
     * @param encryptionKey                        Encryption key
     * @param clientServerTimeShift                Client/Server time shift
     * @param cryptoApplicationIndex               Application index among multi-application DIGIPASS
     * @param platformFingerprint                  Fingerprint of the platform
     * @param challenge                            Challenge as clear text
     *
     * @return                                    GenerateDerivationCodeResponse [OUT] Response containing generated result
     *
     */
    public static GenerateDerivationCodeResponse generateDerivationCodeWithKey(byte[] staticVector, byte[] dynamicVector, byte[] encryptionKey, long clientServerTimeShift, int cryptoApplicationIndex, String platformFingerprint, String challenge)
    {

        // This is the key route of the derivation call: the password is null with length 0 and the
        // key flag is true.
        return k.a(staticVector, dynamicVector, clientServerTimeShift, cryptoApplicationIndex, null, 0, encryptionKey, true, challenge, platformFingerprint);
    }

    /**
     * Return the Digipass properties from binaries
     *
     * @param staticVector Static vector of the current instance
     * @param dynamicVector Dynamic vector of the current instance
     * @return Response
     */
    public static DigipassPropertiesResponse getDigipassProperties(byte[] staticVector, byte[] dynamicVector) {
        // Only one source is given to j.a: here the vectors are set and the XFAD is null.
        return j.a(staticVector, dynamicVector, null);
    }

    /**
     * Return the Digipass properties from XFAD
     *
     * @param xfad The Digipass provisioning data
     * @return Response
     */
    public static DigipassPropertiesResponse getDigipassPropertiesFromXFAD(String xfad) {
        // This is the mirror of getDigipassProperties: the vectors are null and only the XFAD is
        // set.
        return j.a(null, null, xfad);
    }

    /**
     * Return the message for a specified return code
     *
     * @param returnCode Returned SDK return code from SDK function call
     * @return <code>String</code> Element corresponding to the message for the specified return code
     */
    public static String getMessageForReturnCode(int returnCode) {
        // Any int is forwarded, with no range check here.
        return j.a(returnCode);
    }

    /**
     * Compute the time shift between the device and the server
     *
     * @param serverTimeInSeconds Timestamp of the server in seconds
     * @return                    Time shift between client and server
     */
    public static long computeClientServerTimeShiftFromServerTime(long serverTimeInSeconds) {
        // The input is in seconds. The result is a long, the same type the clientServerTimeShift
        // parameters in this class take.
        return j.a(serverTimeInSeconds);
    }

    /**
     * The constructor is private and the class is final. Every member is static, so the class is
     * never instantiated.
     */
    private DigipassSDK()
    {}
}
