/*
 * Holds the return codes shared across the token engine and maps each code to a message. It also
 * toggles application bits in a dynamic vector, reports a token's properties and computes a
 * client/server time shift. The application method parses the given dynamic vector bytes into a
 * new object, changes it, and returns freshly serialized bytes, which the caller must store. The
 * properties method only reads, and returns the parsed vector itself.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;

/**
 * Return codes and their messages, application management, properties and the time shift.
 */
public final class j {

    /** Return codes, one for each distinct failure. */
    public static final int STATIC_VECTOR_INVALID = -4001, DYNAMIC_VECTOR_INVALID = -4002,
            SERIAL_NUMBER_INVALID = -4003, ACTIVATION_CODE_INVALID = -4004, XFAD_INVALID = -4005,
            ACTIVATION_CHECK_FAILED = -4006, PASSWORD_NULL = -4007, PASSWORD_TOO_SHORT = -4008,
            PASSWORD_TOO_LONG = -4009, PASSWORD_WEAK = -4010, PASSWORD_WRONG = -4011, LOCKED = -4012,
            KEY_INVALID = -4013, KEY_WRONG = -4014, WRONG_PROTECTION = -4015, APPLICATION_INVALID = -4016,
            APPLICATION_DISABLED = -4017, CHALLENGE_NULL = -4018, DATA_FIELDS_INVALID = -4019,
            SERVER_KEY_INVALID = -4020, NOT_ACTIVATED = -4021, MESSAGE_NULL = -4030, MESSAGE_INVALID = -4031,
            MESSAGE_TYPE_WRONG = -4032, SERIAL_NUMBER_WRONG = -4033, PROTECTION_TYPE_INVALID = -4034,
            MESSAGE_DECRYPTION_FAILED = -4035;

    private j() {
    }

    /** Enables or disables an application of a token. */
    public static ManageApplicationResponse a(byte[] staticVector, byte[] dynamicVector, int cryptoApplicationIndex, boolean enable) {
        if (!q.isStaticVector(staticVector)) {
            return new ManageApplicationResponse(STATIC_VECTOR_INVALID, null);
        }
        // Malformed bytes parse to null and so give DYNAMIC_VECTOR_INVALID.
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        if (dv == null) {
            return new ManageApplicationResponse(DYNAMIC_VECTOR_INVALID, null);
        }
        // Indexes are 1-based and bounded by the static vector's application count, so index 0 or
        // an index past the count is refused.
        if (cryptoApplicationIndex < 1 || cryptoApplicationIndex > staticVector[q.SV_APPS]) {
            return new ManageApplicationResponse(APPLICATION_INVALID, null);
        }
        // Index n maps to bit n-1: index 3 gives 1 << 2 = 4, binary 100.
        final int bit = 1 << (cryptoApplicationIndex - 1);
        // Enabling an application that is already enabled, or disabling one that is already
        // disabled, leaves the mask unchanged.
        dv.applications = enable ? dv.applications | bit : dv.applications & ~bit;
        return new ManageApplicationResponse(0, dv.bytes());
    }

    /** Properties of a token, from its vectors or from an XFAD. */
    public static DigipassPropertiesResponse a(byte[] staticVector, byte[] dynamicVector, String xfad) {
        // An XFAD takes precedence: when it is given, both vector arguments are ignored.
        if (xfad != null) {
            final a.Xfad parsed = a.Xfad.parse(xfad);
            // An XFAD carries no dynamic vector, so the last field is null even on success.
            return parsed == null ? new DigipassPropertiesResponse(XFAD_INVALID, null, null, null)
                    : new DigipassPropertiesResponse(0, parsed.staticVector, parsed.serialNumber, null);
        }
        if (!q.isStaticVector(staticVector)) {
            return new DigipassPropertiesResponse(STATIC_VECTOR_INVALID, null, null, null);
        }
        final q.DynamicVector dv = q.DynamicVector.parse(dynamicVector);
        if (dv == null) {
            return new DigipassPropertiesResponse(DYNAMIC_VECTOR_INVALID, null, null, null);
        }
        // The parsed vector is returned whole, including its attempt count and application mask.
        return new DigipassPropertiesResponse(0, staticVector, dv.serialNumber, dv);
    }

    /** The message for a return code. */
    public static String a(int returnCode) {
        // Each named constant has its own case. Codes -4051 to -4059 and -4999 have messages here
        // without constants. Any other value falls to the default.
        switch (returnCode) {
            case 0: return "Success";
            case STATIC_VECTOR_INVALID: return "The static vector is invalid";
            case DYNAMIC_VECTOR_INVALID: return "The dynamic vector is invalid";
            case SERIAL_NUMBER_INVALID: return "The serial number is invalid";
            case ACTIVATION_CODE_INVALID: return "The activation code is invalid";
            case XFAD_INVALID: return "The XFAD is invalid";
            // One code covers both inputs, because either one being wrong only makes decryption
            // fail, and the two cases can't be told apart.
            case ACTIVATION_CHECK_FAILED: return "The activation password or the ERC is wrong";
            case PASSWORD_NULL: return "The password is null";
            case PASSWORD_TOO_SHORT: return "The password is too short";
            case PASSWORD_TOO_LONG: return "The password is too long";
            case PASSWORD_WEAK: return "The password is weak";
            case PASSWORD_WRONG: return "The password is wrong";
            case LOCKED: return "The DIGIPASS is locked";
            case KEY_INVALID: return "The encryption key is invalid";
            case KEY_WRONG: return "The encryption key is wrong";
            // Returned when the caller asks for password protection on a key token, or the
            // reverse.
            case WRONG_PROTECTION: return "The DIGIPASS is not protected that way";
            case APPLICATION_INVALID: return "The application index is invalid";
            case APPLICATION_DISABLED: return "The application is disabled";
            case CHALLENGE_NULL: return "The challenge is null";
            case DATA_FIELDS_INVALID: return "The data fields are invalid";
            case SERVER_KEY_INVALID: return "The server public key is invalid";
            case NOT_ACTIVATED: return "The DIGIPASS is not activated";
            case MESSAGE_NULL: return "The secure channel message is null";
            case MESSAGE_INVALID: return "The secure channel message is invalid";
            case MESSAGE_TYPE_WRONG: return "The secure channel message type is wrong";
            case SERIAL_NUMBER_WRONG: return "The secure channel message is for another serial number";
            case PROTECTION_TYPE_INVALID: return "The protection type is invalid";
            case MESSAGE_DECRYPTION_FAILED: return "The secure channel message does not decrypt";
            case -4051: return "The cryptographic mechanism is invalid";
            case -4052: return "The cryptographic mode is invalid";
            case -4053: return "The key is missing";
            case -4054: return "The key length is invalid";
            case -4055: return "The input data is missing";
            case -4056: return "The initial vector is invalid";
            case -4059: return "The input data length is invalid";
            case -4999: return "Unknown error";
            default: return "Unknown return code";
        }
    }

    /** Time shift between the server and this device, in seconds. */
    public static long a(long serverTimeInSeconds) {
        // The result is positive when the server is ahead. A server time of 1000 against a device
        // time of 990 gives 10, which timeStep adds to the device clock before dividing by 30.
        return serverTimeInSeconds - System.currentTimeMillis() / 1000;
    }
}
