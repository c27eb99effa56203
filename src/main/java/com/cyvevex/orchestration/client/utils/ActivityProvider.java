package com.cyvevex.orchestration.client.utils;

import android.app.Activity;

/**
 * Gives the activity on whose UI thread callbacks are delivered.
 */
public interface ActivityProvider {

    Activity getCurrentActivity();
}
