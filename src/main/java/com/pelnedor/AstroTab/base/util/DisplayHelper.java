/*
 * Turns planets, signs, angles and aspects into what the chart shows. Bitmaps are looked up by a
 * planet's or sign's index in fixed drawable tables and are decoded once into a shared cache.
 * Strings use sign and aspect names from string-array resources. The longitude formatters work in
 * whole units of 1/60^precision degree, so rounding carries consistently through seconds, minutes,
 * degrees and signs.
 */
package com.pelnedor.AstroTab.base.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.pelnedor.AstroTab.base.R;
import com.pelnedor.AstroTab.base.Script.Aspect;
import com.pelnedor.AstroTab.base.Script.AspectList;
import com.pelnedor.AstroTab.base.Script.Planet;
import com.pelnedor.AstroTab.base.Script.Sign;

/**
 * Icons and text for the chart.
 */
public final class DisplayHelper {
    /**
     * Indexed by Planet.getIndex(); an index outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] PLANET_DRAWABLES = {R.drawable.planet_sun, R.drawable.planet_moon,
            R.drawable.planet_mercury, R.drawable.planet_venus, R.drawable.planet_mars,
            R.drawable.planet_jupiter, R.drawable.planet_saturn, R.drawable.planet_uranus,
            R.drawable.planet_neptune, R.drawable.planet_pluto};
    /**
     * Indexed by Sign.getIndex(), twelve entries in zodiac order starting with aries.
     */
    private static final int[] SIGN_DRAWABLES = {R.drawable.sign_aries, R.drawable.sign_taurus,
            R.drawable.sign_gemini, R.drawable.sign_cancer, R.drawable.sign_leo,
            R.drawable.sign_virgo, R.drawable.sign_libra, R.drawable.sign_scorpio,
            R.drawable.sign_sagittarius, R.drawable.sign_capricorn, R.drawable.sign_aquarius,
            R.drawable.sign_pisces};
    /**
     * Keyed by drawable resource id and shared by all callers under getBitmap's class lock;
     * entries are never removed.
     */
    private static final SparseArray<Bitmap> bitmaps = new SparseArray<>();

    private DisplayHelper() {
    }

    public static Bitmap getPlanetDrawable(Resources resources, Planet planet) {
        return getBitmap(resources, PLANET_DRAWABLES[planet.getIndex()]);
    }

    public static Bitmap getSignDrawable(Resources resources, Sign sign) {
        return getBitmap(resources, SIGN_DRAWABLES[sign.getIndex()]);
    }

    /** Each image is decoded once. */
    private static synchronized Bitmap getBitmap(Resources resources, int id) {
        // If a decode returns null, null is stored, and get returns null again, so the next call
        // decodes again.
        Bitmap bitmap = bitmaps.get(id);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, id);
            bitmaps.put(id, bitmap);
        }
        return bitmap;
    }

    /** The position in its sign with the sign's name, e.g. 12°34'56" Taurus. */
    public static String DisplayLongitude(Resources resources, double longitude, int precision) {
        // Rounds the whole longitude before choosing the sign, so a carry can move it into the
        // next sign. Example: 59.9999999 at precision 2 is 215999.99964, which rounds to 216000
        // units; 216000 / 108000 = 2, which is Gemini.
        final long units = Math.round(longitude * Math.pow(60, precision));
        final long sign = units / (30 * (long) Math.pow(60, precision));
        final String[] names = resources.getStringArray(R.array.sign_names);
        // The position within the sign is longitude minus 30 per sign; for the example above that
        // is -1e-7, which shows as 0°00'00" because DisplaySexadecimal takes the absolute value.
        // sign % 12 maps 360° and above back into the twelve names.
        return DisplaySexadecimal(longitude - 30 * sign, precision) + " " + names[(int) (sign % 12)];
    }

    /** Degrees and precision parts of 60 (minutes, then seconds), e.g. 42°34'12". */
    public static String DisplaySexadecimal(double degrees, int precision) {
        // Takes the absolute value, so a negative angle is shown without its sign. Example: 42.57
        // at precision 2 is 153252 units.
        long units = Math.round(Math.abs(degrees) * Math.pow(60, precision));
        // Index 0 is the minute mark and index 1 the second mark, so precision must be 0, 1 or 2.
        final String[] marks = {"'", "\""};
        final StringBuilder parts = new StringBuilder();
        // Peels off base-60 digits from the least significant up: 153252 % 60 = 12 seconds, then
        // 2554 % 60 = 34 minutes, leaving 42 degrees.
        for (int i = precision - 1; i >= 0; i--) {
            parts.insert(0, String.format("%02d%s", units % 60, marks[i]));
            units /= 60;
        }
        // With precision 0 the loop does not run and only whole degrees are shown; the degree part
        // is never zero-padded.
        return units + "°" + parts;
    }

    /** One line an aspect: its kind, the other planet and the orb. */
    public static String[] DisplayShortAspectList(Resources resources, AspectList aspects, Planet planet) {
        // Aspect names are indexed by the Aspect.Kind ordinal, so the array order must match the
        // enum order.
        final String[] kinds = resources.getStringArray(R.array.aspect_names);
        final String[] lines = new String[aspects.size()];
        for (int i = 0; i < lines.length; i++) {
            final Aspect aspect = aspects.get(i);
            // The planet is compared by reference; the line names whichever side of the aspect it
            // is not.
            final Planet other = aspect.getFirstPlanet() == planet
                    ? aspect.getSecondPlanet() : aspect.getFirstPlanet();
            // The orb is shown at precision 1, e.g. 1.5 as 1°30'. Lines keep the list's order, so
            // callers sort first, as the tests do with orbSort.
            lines[i] = kinds[aspect.getKind().ordinal()] + " " + other.getName() + " "
                    + DisplaySexadecimal(aspect.getOrb(), 1);
        }
        return lines;
    }
}
