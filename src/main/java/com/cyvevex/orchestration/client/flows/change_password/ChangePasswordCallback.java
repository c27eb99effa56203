package com.cyvevex.orchestration.client.flows.change_password;

/**
 * Hears how the change password flow goes.
 */
public interface ChangePasswordCallback {

    /** The password is changed. */
    void onChangePasswordSuccess();
}
