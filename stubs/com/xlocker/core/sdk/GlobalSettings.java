/*
 * Stand-in for the lock-screen host's SDK class of this name, which no registry serves. It holds
 * only the members that LensFlareView calls, and reads the host's settings from the
 * SharedPreferences file PREFS, which the host side (the example, or a test) writes.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public final class GlobalSettings {
    public static final String PREFS = "xlocker_global_settings";
    public static final String LOCKSCREEN_SOUND = "lockscreen_sound";
    public static final String STREAM_TYPE = "stream_type";
    private static final String SOUND_VOLUME = "sound_volume";

    private GlobalSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLockscreenSoundEnabled(Context context) {
        return prefs(context).getBoolean(LOCKSCREEN_SOUND, true);
    }

    public static int getStreamType(Context context) {
        return prefs(context).getInt(STREAM_TYPE, AudioManager.STREAM_SYSTEM);
    }

    public static float getSoundVolume(Context context) {
        return prefs(context).getFloat(SOUND_VOLUME, 1.0f);
    }
}
