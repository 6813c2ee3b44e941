/*
 * Models the twelve 30-degree signs, built in zodiac order from the sign_names string array. Each
 * has a positive or negative polarity that alternates by index, plus a drawing state of bounds,
 * focus and paint. updated has to be called after a focus change for the paint's alpha to follow
 * it.
 */
package com.pelnedor.AstroTab.base.Script;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelnedor.AstroTab.base.R;

import java.util.ArrayList;

/**
 * One of the twelve zodiac signs, each 30 degrees wide, Aries (index 0) first.
 */
public class Sign {
    /** The fire and air signs: Aries, Gemini, Leo, Libra, Sagittarius, Aquarius. */
    public static final int TYPE_POSITIVE = 20;
    /** The earth and water signs. */
    public static final int TYPE_NEGATIVE = 21;
    private static final int SPAN = 30;

    private final int index;
    private final String name;
    private final Paint paint = new Paint();
    private Rect bound;
    private boolean focused;

    private Sign(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** The twelve signs in zodiac order, named from the resources. */
    public static ArrayList<Sign> getSignsArray(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.sign_names);
        final ArrayList<Sign> signs = new ArrayList<>(12);
        // The list holds as many signs as the resource has names; the capacity of 12 is only a
        // size hint.
        for (int i = 0; i < names.length; i++) {
            signs.add(new Sign(i, names[i]));
        }
        return signs;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The sign's width in degrees. */
    public int getSpan() {
        return SPAN;
    }

    /** Positive and negative signs alternate, starting with Aries. */
    public boolean isType(int type) {
        // Even indices are positive and odd ones negative, so index 0 is positive and index 3
        // negative. The two TYPE constants serve only as distinct tokens, and any other value
        // returns false.
        return type == (index % 2 == 0 ? TYPE_POSITIVE : TYPE_NEGATIVE);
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

    /** Sets the paint for the focus state: a focused sign is drawn opaque, others dimmed. */
    public Sign updated() {
        paint.setAlpha(focused ? 255 : 150);
        return this;
    }

    public Paint getPaint() {
        return paint;
    }
}
