/*
 * Lazily created shared instance that reads ANDROID_ID from the secure settings on first use and
 * caches it; the synchronized methods keep concurrent first calls from reading twice.
 */
package com.altetix.sdk.analystic;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id (Settings.Secure.ANDROID_ID), read once.
 */
public class DeviceInfo {
    private static DeviceInfo instance;
    private String deviceId;

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    public synchronized String getDeviceId(Context context) {
        // A null result isn't cached and is read again on the next call.
        if (deviceId == null)
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }
}
