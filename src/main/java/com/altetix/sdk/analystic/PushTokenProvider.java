/*
 * Lazily created singleton over the private SharedPreferences file "analytics", keeping the push
 * token under "device_token"; only the context of the first getInstance call is used.
 */
package com.altetix.sdk.analystic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push token of this device, kept in the app's SharedPreferences. The push registration
 * stores it with setDeviceToken when the push service hands one over.
 */
public class PushTokenProvider {
    private static PushTokenProvider instance;
    private final SharedPreferences preferences;

    private PushTokenProvider(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    public static synchronized PushTokenProvider getInstance(Context context) {
        if (instance == null)
            instance = new PushTokenProvider(context);
        return instance;
    }

    public String getDeviceToken() {
        // Null until a token has been stored.
        return preferences.getString("device_token", null);
    }

    public void setDeviceToken(String deviceToken) {
        // apply() updates memory at once and writes to disk in the background, so an immediate
        // getDeviceToken already returns the new token.
        preferences.edit().putString("device_token", deviceToken).apply();
    }
}
