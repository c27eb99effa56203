package com.cyvevex.orchestration.client.errors;

/**
 * This class contains the orchestration warning codes properties.
 */
public class OrchestrationWarningCodes {

    /**
     * Unknown warning.
     */
    public static final int UNKNOWN_WARNING = -8746;

    /**
     * Geolocation timeout information.
     */
    public static final int LOCATION_TIMEOUT = -8747;

    /**
     * Missing BLUETOOTH permission warning.
     */
    public static final int MISSING_BLUETOOTH_PERMISSION = -8748;

    /**
     * Missing WIFI permission warning.
     */
    public static final int MISSING_WIFI_PERMISSION = -8750;

    /**
     * Missing location permission warning.
     */
    public static final int MISSING_LOCATION_PERMISSION = -8751;

    /**
     * Geolocation unavailable.
     */
    public static final int LOCATION_UNAVAILABLE = -8752;

    /**
     * Missing READ_PHONE_STATE permission warning.
     */
    public static final int MISSING_READ_PHONE_STATE_PERMISSION = -8753;
}
