package com.cyvevex.orchestration.client.errors;

/**
 * This class contains the orchestration error codes properties.
 */
public class OrchestrationErrorCodes {

    // Generic
    /**
     * Unknown error.
     */
    public static final int UNKNOWN_ERROR = -8000;

    /**
     * Command parsing error.
     */
    public static final int COMMAND_PARSING_ERROR = -8001;

    // API request
    /**
     * Activation error.
     */
    public static final int ACTIVATION_ERROR = -8002;

    /**
     * Local authentication error.
     */
    public static final int LOCAL_AUTHENTICATION_ERROR = -8003;

    /**
     * Local transaction error.
     */
    public static final int LOCAL_TRANSACTION_ERROR = -8004;

    /**
     * Remote authentication error.
     */
    public static final int REMOTE_AUTHENTICATION_ERROR = -8005;

    /**
     * Remote transaction error.
     */
    public static final int REMOTE_TRANSACTION_ERROR = -8006;

    /**
     * Notification registration error.
     */
    public static final int NOTIFICATION_REGISTRATION_ERROR = -8007;

    /**
     * Change password error.
     */
    public static final int CHANGE_PASSWORD_ERROR = -8008;


    // User ID
    /**
     * User ID null or empty error.
     */
    public static final int USER_ID_NULL_OR_EMPTY = -8010;

    /**
     * User ID wrong format error.
     */
    public static final int USER_ID_WRONG_FORMAT = -8011;


    // Activation Password
    /**
     * Activation password null or empty error.
     */
    public static final int ACTIVATION_PASSWORD_NULL_OR_EMPTY = -8012;

    /**
     * Activation password wrong length error.
     */
    public static final int ACTIVATION_PASSWORD_WRONG_LENGTH = -8013;

    /**
     * Activation password wrong checksum error.
     */
    public static final int ACTIVATION_PASSWORD_WRONG_CHECKSUM = -8014;


    // Password
    /**
     * Password null error.
     */
    public static final int PASSWORD_NULL = -8015;

    /**
     * Password too short.
     * <p>
     * This error occurs when the password provided is shorter than the minimum length.
     */
    public static final int PASSWORD_TOO_SHORT = -8016;

    /**
     * Password too long.
     * <p>
     * This error occurs when the password provided is longer than the maximum characters allowed.
     */
    public static final int PASSWORD_TOO_LONG = -8017;

    /**
     * Password weak.
     * <p>
     * This error occurs when the password provided is considered weak.
     */
    public static final int PASSWORD_WEAK = -8018;

    /**
     * Password wrong error.
     */
    public static final int PASSWORD_WRONG = -8019;

    /**
     * Password lock error.
     */
    public static final int PASSWORD_LOCK = -8020;


    // Permissions error
    /**
     * Missing permission READ_PHONE_STATE
     */
    public static final int MISSING_PERMISSION_READ_PHONE_STATE = -8022;

    /**
     * Missing permission LOCATION
     */
    public static final int MISSING_PERMISSION_LOCATION = -8023;

    /**
     * Missing permission Bluetooth
     */
    public static final int MISSING_PERMISSION_BLUETOOTH = -8024;

    /**
     * Missing permission WIFI
     */
    public static final int MISSING_PERMISSION_WIFI = -8025;

    // Response Error
    /**
     * Error response
     */
    public static final int ERROR_RESPONSE_ERROR = -8027;
}
