/*
 * Builds the settings screen from R.xml.preferences; PreferenceActivity writes each change to the
 * default shared preferences, which ModeManager and the chart read.
 */
package com.pelnedor.AstroTab.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * House display, horizon alignment and dual chart mode, stored in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defines the house display, horizon alignment and dual chart entries through the
        // deprecated resource method that the suppression above covers.
        addPreferencesFromResource(R.xml.preferences);
    }
}
