/*
 * Gives one shared reader of the dual chart preference, built over the application context.
 * getInstance builds a new instance when called with a context whose application context differs
 * from the stored one. isDualChart reads the preference on every call, so a change saved on the
 * settings screen is seen without rebuilding.
 */
package com.pelnedor.AstroTab.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The chart mode the user sets on the settings screen: single or dual (natal and transits).
 */
public class ModeManager {
    public static final String KEY_DUAL_CHART = "dual_chart";
    private static ModeManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    private ModeManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized ModeManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ModeManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isDualChart() {
        // Returns false when the key has never been written.
        return preferences.getBoolean(KEY_DUAL_CHART, false);
    }
}
