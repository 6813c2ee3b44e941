/*
 * Hosts a single ZodiaComputeView as the whole screen and computes both charts from the launching
 * Intent: the natal chart from the birth instant and the outer chart from the transit instant,
 * both at the same latitude and longitude. The natal builder computes first because the outer
 * builder finds transit aspects only once the natal results carry their builder. The view's
 * listeners exist only between onResume and onPause, and the menu's one item opens
 * SettingsActivity.
 */
package com.pelnedor.AstroTab.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnedor.AstroTab.base.Script.ZodiaCompute;
import com.pelnedor.AstroTab.base.ui.widget.ZodiaComputeView;

import java.time.Instant;

/**
 * Shows the natal chart for the Intent's birth instant and place, with the transits of the
 * current instant (or the Intent's transit instant) as the outer chart.
 */
public class MainActivity extends Activity {
    /** ISO-8601 instants, e.g. 1990-05-17T08:30:00Z. */
    public static final String EXTRA_BIRTH = "birth";
    public static final String EXTRA_TRANSIT = "transit";
    /** Degrees, north and east positive. */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    private ZodiaComputeView chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chart = new ZodiaComputeView(this);
        setContentView(chart);

        final Intent intent = getIntent();
        // Missing coordinates default to 0 degrees, where the equator meets the Greenwich
        // meridian.
        final double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
        final double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
        ZodiaCompute.Builder.getInstance(false)
                .setDate(instant(intent.getStringExtra(EXTRA_BIRTH)))
                .setLocation(latitude, longitude)
                .compute();
        ZodiaCompute.Builder.getInstance(true)
                .setDate(instant(intent.getStringExtra(EXTRA_TRANSIT)))
                .setLocation(latitude, longitude)
                .compute();
    }

    /**
     * A missing extra means the current instant; a string Instant.parse cannot read throws
     * DateTimeParseException out of onCreate.
     */
    private static long instant(String iso) {
        return iso == null ? System.currentTimeMillis() : Instant.parse(iso).toEpochMilli();
    }

    @Override
    protected void onResume() {
        super.onResume();
        chart.createListeners();
        chart.UpdateZodiaComputeData();
    }

    @Override
    protected void onPause() {
        // Listeners are removed before super.onPause, the reverse of onResume, which adds them
        // after super.onResume.
        chart.removeListeners();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens settings, since the menu holds only that one.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
