package com.cyvevex.orchestration.client.cddc;

import com.cyvevex.orchestration.client.user.OrchestrationUser;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper for the parameters of the orchestration client data collection.
 */
public class CDDCParams {
    private OrchestrationUser orchestrationUser;
    /**
     * Defaults to 60 seconds when the setter is never called.
     */
    private long refreshDurationSeconds = 60;
    /**
     * Starts as an empty, mutable set, so by default none of the optional fields are requested.
     */
    private Set<OptionalRetrievableFields> optionalRetrievableFields = new HashSet<>();

    // Decodes the message of the exception thrown for a non-positive refresh duration.
    static String messageRefreshDurationLowerZero() {
        // The array length and the loop bound must both stay 50. A smaller array throws
        // ArrayIndexOutOfBoundsException, and a larger one leaves trailing zero bytes in the
        // result.
        final byte[] stringBytes = new byte[50];
        final int[] encoded = {
                125, 106, 105, 125, 106, 124, 103, 75, 122, 125,
                110, 123, 102, 96, 97, 92, 106, 108, 96, 97,
                107, 124, 47, 124, 103, 96, 122, 99, 107, 47,
                109, 106, 47, 104, 125, 106, 110, 123, 106, 125,
                47, 123, 103, 110, 97, 47, 117, 106, 125, 96
        };
        for (int i = 0; i < 50; i++) {
            stringBytes[i] = (byte) (encoded[i] ^ 0xe8 ^ 0xe7);
        }

        // new String(byte[]) decodes with the platform default charset.
        return new String(stringBytes);
    }

    /**
     * Gets the orchestration user.
     *
     * @return the orchestration user.
     */
    public OrchestrationUser getOrchestrationUser() {
        return orchestrationUser;
    }

    /**
     * Sets the orchestration user.
     *
     * @param orchestrationUser the orchestration user.
     */
    public void setOrchestrationUser(OrchestrationUser orchestrationUser) {
        this.orchestrationUser = orchestrationUser;
    }

    /**
     * Gets the refresh duration in seconds.
     *
     * @return the refresh duration in seconds.
     */
    public long getRefreshDurationSeconds() {
        return refreshDurationSeconds;
    }

    /**
     * Sets the refresh duration in seconds. The duration needs to be more than zero, otherwise an exception
     * will be raised.
     *
     * @param refreshDurationSeconds the refresh duration in seconds.
     */
    public void setRefreshDurationSeconds(long refreshDurationSeconds) {
        // Zero and negative values throw, and the previously stored duration is kept. For example,
        // set(30) followed by set(0) leaves 30.
        if (refreshDurationSeconds > 0) {
            this.refreshDurationSeconds = refreshDurationSeconds;
        } else {
            throw new IllegalArgumentException(messageRefreshDurationLowerZero());
        }
    }

    /**
     * Gets the optional information that must be retrieved. This information is a sub set of:
     * <ul>
     * <li>Wi-Fi;</li>
     * <li>Bluetooth;</li>
     * <li>Geolocation.</li>
     * </ul>
     *
     * @return the {@link Set} describing the optional information to retrieve.
     */
    public Set<OptionalRetrievableFields> getOptionalRetrievableFields() {
        // Returns the live set, not a copy, so changes made by the caller alter these params
        // directly.
        return optionalRetrievableFields;
    }

    /**
     * Sets the optional information that must be retrieved. This information is a sub set of:
     * <ul>
     * <li>Wi-Fi;</li>
     * <li>Bluetooth;</li>
     * <li>Geolocation.</li>
     * </ul>
     *
     * @param optionalRetrievableFields the optional information that must be retrieved.
     */
    public void setOptionalRetrievableFields(Set<OptionalRetrievableFields> optionalRetrievableFields) {
        // Stores the given reference as is. Null is accepted here, and the getter will then return
        // null.
        this.optionalRetrievableFields = optionalRetrievableFields;
    }

    /**
     * This enum lists all the extra information that may be retrieved during the orchestration client data collection.
     * Wi-Fi Information, Bluetooth Information and Geolocation.
     */
    public enum OptionalRetrievableFields {
        WiFi, Bluetooth, Geolocation
    }
}
