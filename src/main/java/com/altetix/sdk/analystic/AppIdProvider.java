/*
 * Returns the package name of the given context's application as the app id.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

/**
 * The app id sent with every event: the application's package name.
 */
public class AppIdProvider {
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
