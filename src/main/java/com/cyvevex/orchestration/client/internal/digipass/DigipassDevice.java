/*
 * Persists one digipass's state as a JSON document, encrypted with a key derived once in the
 * constructor and hex-encoded, under the digipass id in a private preferences file.
 * DigipassChannel edits the package-private fields directly and calls save after its changes. load
 * must run to read stored values, or the fields keep their defaults. delete removes the stored
 * entry but leaves the fields in memory.
 */
package com.cyvevex.orchestration.client.internal.digipass;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevex.digipass.sdk.obfuscated.q;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One digipass stored in {@link SharedPreferences}, encrypted under a key derived from the storage secret.
 */
public class DigipassDevice {

    /**
     * Every digipass shares this file, with one entry each, keyed by digipassId.
     */
    private static final String PREFERENCES = "orchestration_digipasses";

    private final SharedPreferences preferences;
    private final byte[] storageKey;
    private final String digipassId;

    String serialNumber;
    DigipassFacade.Digipass.DigipassStatus status = DigipassFacade.Digipass.DigipassStatus.UNKNOWN;
    int sequenceNumber;
    long lastUsedTime;
    int wrongAttempts;
    /** The seed under the session key. */
    byte[] seed;
    /** The secure channel key, from the seed. */
    byte[] channelKey;
    JSONObject transactions = new JSONObject();

    public DigipassDevice(Context context, int iterations, String secret, String digipassId) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A null digipassId throws NullPointerException here; a null secret reaches q.deriveKey as
        // null.
        this.storageKey = q.deriveKey(secret == null ? null : secret.getBytes(StandardCharsets.UTF_8), null, digipassId.getBytes(StandardCharsets.UTF_8), iterations);
        this.digipassId = digipassId;
    }

    /** Reads the stored digipass; an absent or unreadable one stays unknown. */
    public void load() {
        final String stored = preferences.getString(digipassId, null);
        // An absent entry, or one for which q.decrypt returns null, leaves every field at its
        // default, with status UNKNOWN.
        final byte[] clear = stored == null ? null : q.decrypt(storageKey, q.unhex(stored));
        if (clear == null) {
            return;
        }
        try {
            final JSONObject json = new JSONObject(new String(clear, StandardCharsets.UTF_8));
            serialNumber = json.optString("serialNumber", null);
            // An unknown status name makes valueOf throw IllegalArgumentException, which is caught
            // below.
            status = DigipassFacade.Digipass.DigipassStatus.valueOf(json.getString("status"));
            sequenceNumber = json.getInt("sequenceNumber");
            lastUsedTime = json.getLong("lastUsedTime");
            wrongAttempts = json.getInt("wrongAttempts");
            // save leaves out null seed and channel key entirely, because JSONObject.put with a
            // null value removes the key, so optString returns the null fallback here.
            seed = q.unhex(json.optString("seed", null));
            channelKey = q.unhex(json.optString("channelKey", null));
            transactions = json.getJSONObject("transactions");
        } catch (JSONException | IllegalArgumentException e) {
            // Fields read before the failure keep their new values; only the status is reset.
            status = DigipassFacade.Digipass.DigipassStatus.UNKNOWN;
        }
    }

    /** Stores the digipass. */
    void save() {
        try {
            final JSONObject json = new JSONObject().put("serialNumber", serialNumber).put("status", status.name())
                    .put("sequenceNumber", sequenceNumber).put("lastUsedTime", lastUsedTime).put("wrongAttempts", wrongAttempts)
                    .put("seed", seed == null ? null : q.hex(seed)).put("channelKey", channelKey == null ? null : q.hex(channelKey)).put("transactions", transactions);
            // apply writes asynchronously, so the entry may not yet be on disk when save returns.
            preferences.edit().putString(digipassId, q.hex(q.encrypt(storageKey, json.toString().getBytes(StandardCharsets.UTF_8)))).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete() {
        preferences.edit().remove(digipassId).apply();
    }
}
