package com.cyvevex.orchestration.client.obfuscated;

import android.content.Context;

/**
 * The session a digipass is opened in: the key from the user's password and the digipass salt.
 */
public class SessionData {

    private final byte[] sessionKey;

    public SessionData(Context context, byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }
}
