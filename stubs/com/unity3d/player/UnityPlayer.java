package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine class, with only the members the plug-ins call. The game's activity
 * is set by whoever plays Unity; a message to a script is logged under the tag "Unity" as
 * "gameObject.method(message)".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // No script receives the message, unlike Unity, which calls the named method.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
