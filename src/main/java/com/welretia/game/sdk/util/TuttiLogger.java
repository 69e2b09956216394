/*
 * Debug logging that writes to Logcat only while isDebug is true; the one-argument form uses the
 * tag TuttiSDK.
 */
package com.welretia.game.sdk.util;

import android.util.Log;

public class TuttiLogger {
    private static final String TAG = "TuttiSDK";
    public static boolean isDebug = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
