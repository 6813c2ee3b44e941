/*
 * Reads the two chart display settings from the default SharedPreferences through one instance
 * tied to the application context. The values are stored as numeric strings and parsed on every
 * read.
 */
package com.pelnedor.AstroTab.base.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The chart settings the user sets on the settings screen (res/xml/preferences.xml).
 */
public class cPrefsManager {
    public static final String KEY_HOUSE_DISPLAY = "house_display";
    public static final String KEY_HORIZON_ALIGNMENT = "horizon_alignment";
    private static cPrefsManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    private cPrefsManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized cPrefsManager getInstance(Context context) {
        // Rebuilt on first use or when the application context differs; any Context maps to its
        // application context, so activities share one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new cPrefsManager(context.getApplicationContext());
        }
        return instance;
    }

    /** 0 no houses, 1 the inner chart's, 2 the outer chart's. */
    public int getHouseDisplay() {
        // The stored value must be a decimal integer string, default "1"; one that parseInt cannot
        // read throws NumberFormatException.
        return Integer.parseInt(preferences.getString(KEY_HOUSE_DISPLAY, "1"));
    }

    /** 0 no rotation, 1 the inner chart's ASC on the left, 2 the outer chart's. */
    public int getHorizonAlignment() {
        return Integer.parseInt(preferences.getString(KEY_HORIZON_ALIGNMENT, "1"));
    }
}
