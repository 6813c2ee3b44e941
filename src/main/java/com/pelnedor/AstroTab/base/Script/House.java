/*
 * Holds one house's number, the cusp span the chart builder sets, and its drawing state of screen
 * bounds and focus.
 */
package com.pelnedor.AstroTab.base.Script;

import android.graphics.Rect;

/**
 * A house of a chart: it begins at its cusp and ends at the next house's cusp (degrees).
 */
public class House {
    private final int number;
    private double begin;
    private double end;
    private Rect bound;
    private boolean focused;

    public House(int number) {
        this.number = number;
    }

    /** The label drawn on the wheel, 1 to 12. */
    public String getName() {
        return String.valueOf(number);
    }

    public double getBegin() {
        return begin;
    }

    public double getEnd() {
        return end;
    }

    /**
     * begin exceeds end when the house spans 0 degrees, e.g. 350 to 20, and house 12's end is
     * house 1's cusp.
     */
    void setCusps(double begin, double end) {
        this.begin = begin;
        this.end = end;
    }

    public Rect getBound() {
        return bound;
    }

    public void setBound(Rect bound) {
        this.bound = bound;
    }

    public boolean isFocused() {
        return focused;
    }

    public void toggleFocus() {
        focused = !focused;
    }
}
