/*
 * Holds one chart point's true longitude, the display longitude that crowding moves, its
 * fractional house, its aspects and its drawing state. The builder calls setLongitude, then spread
 * sets the corrected longitude, then setHouse places it. setLongitude resets the corrected value,
 * so that order matters. Flags are bit positions fixed at construction.
 */
package com.pelnedor.AstroTab.base.Script;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A body of a chart (or one of its angles, ASC and MC) at an ecliptic longitude of date.
 */
public class Planet {
    /** Flag bits: drawn on the wheel, in natal aspects, in transit aspects. */
    public static final int FLAG_DRAWN = 1;
    /**
     * These are bit positions, not masks: the constructor and getFlag both shift 1 left by them,
     * so FLAG_NATAL_ASPECTS tests mask 32.
     */
    public static final int FLAG_NATAL_ASPECTS = 5;
    public static final int FLAG_TRANSIT_ASPECTS = 6;

    private final int index;
    private final String name;
    private final int flags;
    private final Paint paint = new Paint();
    private final AspectList aspectList = new AspectList();
    private double longitude;
    private double correctedLongitude;
    private double house;
    private boolean focused;
    private boolean fixed;
    private Rect bound;

    public Planet(int index, String name, int... flagBits) {
        this.index = index;
        this.name = name;
        int bits = 0;
        for (int bit : flagBits) {
            // A planet built with no bits, as ASC and MC are, reports false for every flag.
            bits |= 1 << bit;
        }
        this.flags = bits;
    }

    /** The body's place in the planet order, Sun 0 to Pluto 9. */
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean getFlag(int bit) {
        return (flags & (1 << bit)) != 0;
    }

    public double getLongitude() {
        return longitude;
    }

    void setLongitude(double longitude) {
        this.longitude = ZodiaCompute.normalize(longitude);
        this.correctedLongitude = this.longitude;
    }

    /** Where the icon goes: apart from crowding neighbours, else the longitude. */
    public double getCorrectedLongitude() {
        return correctedLongitude;
    }

    void setCorrectedLongitude(double correctedLongitude) {
        this.correctedLongitude = ZodiaCompute.normalize(correctedLongitude);
    }

    public int getSignInt() {
        // Longitude 245.3 gives 8.18, cast to 8, the ninth sign; since longitude stays below 360
        // the result runs 0 to 11.
        return (int) (longitude / 30) % 12;
    }

    /** The house number with the fraction of the house passed, e.g. 3.4567. */
    public double getHouse() {
        return house;
    }

    public int getHouseInt() {
        return (int) house;
    }

    /** Places the planet in these cusps; a house may span 360/0. */
    public void setHouse(ArrayList<House> houses) {
        for (int i = 0; i < houses.size(); i++) {
            final House h = houses.get(i);
            // Normalizing both differences handles a house across 0: cusps 350 to 20 give span 30,
            // longitude 5 gives passed 15, so house i + 1.5. If no house matches, the previous
            // value stays.
            final double span = ZodiaCompute.normalize(h.getEnd() - h.getBegin());
            final double passed = ZodiaCompute.normalize(longitude - h.getBegin());
            if (passed < span) {
                house = i + 1 + passed / span;
                return;
            }
        }
    }

    public boolean isFocused() {
        return focused;
    }

    /** The focus its sign and house give; a fixed planet keeps its own. */
    public void setFocus(boolean focus) {
        if (!fixed) {
            focused = focus;
        }
    }

    /**
     * Unlike setFocus, toggling ignores the fixed state.
     */
    public void toggleFocused() {
        focused = !focused;
    }

    public void toggleFixed() {
        fixed = !fixed;
    }

    /** The icon's paint: opaque when focused, dimmed otherwise. */
    public Paint getPaint() {
        // The alpha is set on the planet's one Paint at each call, so the paint returned always
        // reflects the current focus.
        paint.setAlpha(focused ? 255 : 190);
        return paint;
    }

    public Rect getBound() {
        return bound;
    }

    public void setBound(Rect bound) {
        this.bound = bound;
    }

    public AspectList getAspectList() {
        return aspectList;
    }
}
