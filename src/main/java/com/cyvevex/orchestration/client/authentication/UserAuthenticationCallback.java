package com.cyvevex.orchestration.client.authentication;

/**
 * Asks the app to authenticate the user.
 */
public interface UserAuthenticationCallback {

    /** Asks for the user's password, or for a new one; the app answers through the input callback. */
    void onUserAuthenticationRequired(boolean newPassword, UserAuthenticationInputCallback inputCallback);

    /** The app's answer to a user authentication request. */
    interface UserAuthenticationInputCallback {

        void onUserAuthenticationInput(CharSequence password);

        void onUserAuthenticationAborted();
    }

    /** User authentication mechanisms. */
    enum UserAuthentication {
        PASSWORD, NONE
    }
}
