/*
 * Renders the full app screen to a PNG from a test run. It commits the three settings to the
 * default preferences, starts MainActivity with birth, transit and location extras taken from
 * system properties, draws the decor view into an ARGB bitmap and compresses it to
 * target/chart.png. The settings are committed before the activity is built, so its first frame
 * already reflects them.
 */
package com.pelnedor.AstroTab.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would here: MainActivity on a phone-sized screen, with the birth
 * instant and place (and optionally the transit instant and the settings) from system
 * properties, and writes what the screen shows to target/chart.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChartRun {
    @Test
    public void showChart() throws Exception {
        // commit writes synchronously, unlike apply, so the values are in place when the activity
        // starts. Boolean.getBoolean is true only when the system property is the text true in any
        // case; the two list settings default to 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("house_display", System.getProperty("house_display", "1"))
                .putString("horizon_alignment", System.getProperty("horizon_alignment", "1"))
                .putBoolean("dual_chart", Boolean.getBoolean("dual_chart"))
                .commit();
        // Missing birth or transit properties put null extras. Latitude and longitude default to
        // 0, and a non-numeric value throws NumberFormatException.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_BIRTH, System.getProperty("birth"))
                .putExtra(MainActivity.EXTRA_TRANSIT, System.getProperty("transit"))
                .putExtra(MainActivity.EXTRA_LATITUDE, Double.parseDouble(System.getProperty("latitude", "0")))
                .putExtra(MainActivity.EXTRA_LONGITUDE, Double.parseDouble(System.getProperty("longitude", "0")));
        // setup runs the activity through create, start, resume and visible, so the decor view has
        // been laid out and has a size for the bitmap.
        final View screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative and is resolved against the working directory; if the target folder
        // does not exist, FileOutputStream throws.
        final File file = new File("target/chart.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Chart written to " + file.getAbsolutePath());
    }
}
