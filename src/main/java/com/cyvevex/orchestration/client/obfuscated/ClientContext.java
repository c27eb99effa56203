package com.cyvevex.orchestration.client.obfuscated;

import android.content.Context;

/**
 * What the digipasses need of the client: the context, the storage secret and the session key.
 */
public class ClientContext {

    private final Context context;
    private final String secret;
    private byte[] sessionKey;

    public ClientContext(Context context, String secret) {
        this.context = context;
        this.secret = secret;
    }

    public Context getContext() {
        return context;
    }

    /** The storage salt the stored digipasses are encrypted with. */
    public String getSecret() {
        return secret;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }
}
