package com.eltenia.lensflare;

import android.content.Context;

/**
 * The effect's own settings, stored in SharedPreferences.
 */
public final class LensflareSettings {
    private static final String PREFS = "lensflare_settings";
    private static final String LIGHT_THEME = "light_theme";

    private LensflareSettings() {
    }

    /**
     * The light theme whose resources the view loads (suffix _N); 1 where none is stored.
     */
    public static int getLightTheme(Context context) {
        // Theme 1 gives names like keyguard_flare_ring_1, which the test looks up.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(LIGHT_THEME, 1);
    }
}
