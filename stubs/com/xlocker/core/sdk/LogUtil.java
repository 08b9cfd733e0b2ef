/*
 * Stand-in for the lock-screen host's SDK class of this name, which no registry serves. It holds
 * only the members that LensFlareView calls and hands them on to android.util.Log.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
