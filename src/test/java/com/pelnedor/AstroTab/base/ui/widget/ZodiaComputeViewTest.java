/*
 * Drives MainActivity and its chart view under Robolectric and reads back what was drawn from the
 * legacy shadow canvas: text, paths, circles and round rects. Each test starts from a fixed natal
 * and transit instant at latitude 48.85, longitude 2.35, and reads both charts from the shared
 * Builder singletons the activity computes into. Taps are synthesized as a down and an up at the
 * centre of an object's bound, and each test draws before tapping so the bounds come from a frame.
 * Settings changes go through the real menu item and settings screen.
 */
package com.pelnedor.AstroTab.base.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelnedor.AstroTab.base.MainActivity;
import com.pelnedor.AstroTab.base.SettingsActivity;
import com.pelnedor.AstroTab.base.Script.Aspect;
import com.pelnedor.AstroTab.base.Script.House;
import com.pelnedor.AstroTab.base.Script.Planet;
import com.pelnedor.AstroTab.base.Script.ZodiaCompute;
import com.pelnedor.AstroTab.base.util.DisplayHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

/** What the chart does, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ZodiaComputeViewTest {
    private ActivityController<MainActivity> controller;
    private ZodiaComputeView chart;

    /** Jupiter and Saturn stand together in Aquarius. */
    @Before
    public void start() {
        // The transit instant is what the outer ring shows when dual chart mode is on.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_BIRTH, "2020-12-21T18:20:00Z")
                .putExtra(MainActivity.EXTRA_TRANSIT, "2026-12-15T12:00:00Z")
                .putExtra(MainActivity.EXTRA_LATITUDE, 48.85)
                .putExtra(MainActivity.EXTRA_LONGITUDE, 2.35);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The chart is found as the first child of the content frame, so MainActivity must set the
        // view as its content.
        chart = (ZodiaComputeView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowLegacyCanvas draw(Canvas canvas) {
        chart.draw(canvas);
        // Shadow.extract returns the recording shadow of the canvas, whose histories let a test
        // inspect each draw call afterwards.
        return Shadow.extract(canvas);
    }

    private ShadowLegacyCanvas draw() {
        // A fresh canvas sized like the view, so each call's draw history starts empty.
        return draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static List<String> texts(ShadowLegacyCanvas canvas) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private void tap(Rect bound) {
        final long t = SystemClock.uptimeMillis();
        // The down and up are at the same point, 50 ms apart, with no pinch, so the view takes
        // them as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bound.exactCenterX(), bound.exactCenterY(), 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bound.exactCenterX(), bound.exactCenterY(), 0));
    }

    private static ZodiaCompute.ResultContainer chart(boolean outer) {
        // true gives the transit builder's result, false the natal one.
        return ZodiaCompute.Builder.getInstance(outer).getResult();
    }

    /** The icon's angle on screen, counterclockwise from the left, minus the chart angle. */
    private double angleOff(Planet planet, double ascendant) {
        final double dx = planet.getBound().exactCenterX() - chart.getWidth() / 2f;
        final double dy = planet.getBound().exactCenterY() - chart.getHeight() / 2f;
        // atan2(dy, -dx) is 0° to the left of centre and 90° straight below, i.e. it grows
        // counterclockwise on screen. Subtracting the longitude measured from the ascendant leaves
        // 0 for an icon in place; e.g. an icon straight below with longitude ascendant + 90 gives
        // 90 - 90 = 0.
        return Math.IEEEremainder(Math.toDegrees(Math.atan2(dy, -dx)) - planet.getCorrectedLongitude() + ascendant, 360);
    }

    private static double distance(Rect bound, ZodiaComputeView view) {
        // Distance of the bound's centre from the view's centre, in pixels.
        return Math.hypot(bound.exactCenterX() - view.getWidth() / 2f, bound.exactCenterY() - view.getHeight() / 2f);
    }

    @Test
    public void natalChartShowsPlanetsAtTheirLongitudesWithTheAscendantOnTheLeft() {
        final ShadowLegacyCanvas canvas = draw();
        for (Planet planet : chart(false).getPlanets()) {
            // Each natal icon must lie within 1° of its corrected longitude counted from the
            // ascendant.
            assertEquals(planet.getName(), 0, angleOff(planet, chart(false).getASC().getLongitude()), 1);
        }
        // The house numbers 1, 4, 7 and 10 are drawn as text.
        assertTrue(texts(canvas).containsAll(List.of("1", "4", "7", "10")));
        // The faint half of the horizon lies right of the centre only.
        int faint = 0;
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            final Paint paint = canvas.getDrawnPathPaint(i);
            // The faint horizon paint is recognised by alpha 50 and this RGB value; exactly one
            // such path must be drawn, with every point right of centre.
            if (paint.getAlpha() == 50 && (paint.getColor() & 0xFFFFFF) == 0x30D1C9) {
                faint++;
                for (ShadowPath.Point point : ((ShadowLegacyPath) Shadow.extract(canvas.getDrawnPath(i))).getPoints()) {
                    assertTrue(point.getX() > chart.getWidth() / 2f);
                }
            }
        }
        assertEquals(1, faint);
    }

    /** Opens the settings from the menu, sets the three, then comes back to the chart. */
    private void settings(String houseDisplay, String horizonAlignment, boolean dualChart) {
        // Menu item 0 starts SettingsActivity; Robolectric records the intent instead of launching
        // it, so the activity is built from it by hand.
        shadowOf(controller.get()).clickMenuItem(0);
        final Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Pausing before the preferences change and resuming afterwards mirrors leaving the chart
        // and coming back to it.
        controller.pause();
        final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) screen.findPreference("house_display")).setValue(houseDisplay);
        ((ListPreference) screen.findPreference("horizon_alignment")).setValue(horizonAlignment);
        ((CheckBoxPreference) screen.findPreference("dual_chart")).setChecked(dualChart);
        controller.resume();
        // Idling the main looper runs work posted during resume before the test draws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dualChartDrawsOuterPlanetsOutsideAndPutsInnerPlanetsInOuterHouses() {
        // With dual chart on, every transit icon must sit in place against the transit ascendant
        // and more than 1.3 times farther out than natal planet 0.
        settings("2", "2", true);
        final ShadowLegacyCanvas canvas = draw();
        final double innerRadius = distance(chart(false).getPlanets().get(0).getBound(), chart);
        final ArrayList<House> outerHouses = chart(true).getHouses();
        for (Planet planet : chart(true).getPlanets()) {
            assertEquals(planet.getName(), 0, angleOff(planet, chart(true).getASC().getLongitude()), 1);
            assertTrue(distance(planet.getBound(), chart) > innerRadius * 1.3);
        }
        for (Planet planet : chart(false).getPlanets()) {
            final House house = outerHouses.get(planet.getHouseInt() - 1);
            // Natal planets are placed in the transit chart's houses: each natal longitude lies in
            // the forward arc from its house's begin to its end, across 0° if needed.
            assertTrue(ZodiaCompute.normalize(planet.getLongitude() - house.getBegin())
                    < ZodiaCompute.normalize(house.getEnd() - house.getBegin()));
        }
        // Transit aspects are drawn, not natal ones: one path an aspect, in its kind's colour.
        final Set<Integer> colors = new HashSet<>();
        for (Aspect aspect : chart(true).getTransitAspects()) {
            colors.add(aspect.getColor());
        }
        // Counting paths by colour relies on no other path using one of the transit aspect
        // colours.
        int aspects = 0;
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            aspects += colors.contains(canvas.getDrawnPathPaint(i).getColor()) ? 1 : 0;
        }
        assertEquals(chart(true).getTransitAspects().size(), aspects);
    }

    @Test
    public void settingsScreenChangesWhatTheChartDraws() {
        draw();
        // Values 0, 0 and off: houses hidden, chart aligned so that angles are measured from 0°
        // longitude rather than the ascendant, single chart.
        settings("0", "0", false);
        final ShadowLegacyCanvas canvas = draw();
        // Houses no longer shown can't be tapped.
        tap(chart(false).getHouses().get(2).getBound());
        assertNull(chart.currentHouse);
        for (Planet planet : chart(false).getPlanets()) {
            // Alignment 0 means each icon's angle is checked against 0 instead of the ascendant.
            assertEquals(planet.getName(), 0, angleOff(planet, 0), 1);
        }
        assertFalse(texts(canvas).contains("10"));
        // No outer planet markers: those are red.
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            // Outer planet markers are red, so any red circle would mean the dual chart is still
            // drawn.
            assertTrue(canvas.getDrawnCircle(i).paint.getColor() != Color.RED);
        }
    }

    @Test
    public void computationRedrawsTheChartUnlessPaused() {
        // Clears the shadow's invalidation flag so only later invalidations count.
        shadowOf(chart).clearWasInvalidated();
        // A computation that finishes while the activity is resumed invalidates the chart once the
        // posted work has run.
        ZodiaCompute.Builder.getInstance(false).compute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(chart).wasInvalidated());
        controller.pause();
        shadowOf(chart).clearWasInvalidated();
        // While paused, neither chart's computation invalidates the view; resuming then does it
        // once.
        ZodiaCompute.Builder.getInstance(false).compute();
        ZodiaCompute.Builder.getInstance(true).compute();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(chart).wasInvalidated());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    @Test
    public void tapShowsTheInfoBoxOfAPlanetSignOrHouseAndEmptySpaceClearsIt() {
        draw();
        // Planet index 3 is tapped. After the name, its info box lists the longitude with a
        // bracketed second value, the house number with four decimals, and one line per aspect in
        // ascending orb.
        tap(chart(false).getPlanets().get(3).getBound());
        final Planet planet = chart.currentPlanet;
        List<String> texts = texts(draw());
        final int box = texts.indexOf(planet.getName());
        assertTrue(box >= 0);
        assertTrue(texts.get(box + 1).matches("\\d+°\\d\\d'\\d\\d\" \\w+ \\(\\d+°\\d\\d'\\d\\d\"\\)"));
        final Matcher house = Pattern.compile("House (\\d+) \\((\\d+[.,]\\d{4})\\)").matcher(texts.get(box + 2));
        assertTrue(house.matches());
        assertEquals(planet.getHouseInt(), Integer.parseInt(house.group(1)));
        // The pattern accepts a comma as decimal separator, so it is turned into a point before
        // parsing.
        assertEquals(planet.getHouse(), Double.parseDouble(house.group(2).replace(',', '.')), 1e-4);
        // Every text after the house line is taken as an aspect line, so the info box must be the
        // last text drawn.
        final List<String> aspects = texts.subList(box + 3, texts.size());
        assertEquals(planet.getAspectList().size(), aspects.size());
        for (int i = 1; i < aspects.size(); i++) {
            assertTrue(orb(aspects.get(i - 1)) <= orb(aspects.get(i)));
        }

        // chart.signs index 10 must be Aquarius.
        tap(chart.signs.get(10).getBound());
        assertTrue(texts(draw()).contains("Sign Aquarius"));

        final House third = chart(false).getHouses().get(2);
        tap(third.getBound());
        texts = texts(draw());
        // lastIndexOf picks the info box line rather than any earlier text equal to House 3.
        final int houseBox = texts.lastIndexOf("House 3");
        assertTrue(texts.get(houseBox + 1).startsWith(
                DisplayHelper.DisplayLongitude(chart.getResources(), third.getBegin(), 2)));
        assertTrue(texts.get(houseBox + 2).startsWith(
                DisplayHelper.DisplayLongitude(chart.getResources(), third.getEnd(), 2)));

        // A 2x2 rect at the corner gives a tap at (1, 1), away from every object; it clears the
        // selection, so no round-rect box is drawn.
        tap(new Rect(0, 0, 2, 2));
        assertEquals(0, draw().getRoundRectPaintHistoryCount());
    }

    private static double orb(String line) {
        final Matcher m = Pattern.compile("(\\d+)°(\\d\\d)'$").matcher(line);
        assertTrue(line, m.find());
        return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) / 60.0;
    }

    @Test
    public void tappingTheSelectedSignFocusesItsPlanetsAndTheirAspectGlows() {
        draw();
        // Natal planets 5 and 6 are the pair the start method's comment places together in
        // Aquarius.
        final Planet jupiter = chart(false).getPlanets().get(5);
        final Planet saturn = chart(false).getPlanets().get(6);
        final Rect aquarius = chart.signs.get(jupiter.getSignInt()).getBound();
        // The first tap selects the sign; the second tap on the selected sign focuses its planets.
        tap(aquarius);
        tap(aquarius);
        shadowOf(chart).clearWasInvalidated();
        ShadowLegacyCanvas canvas = draw();
        assertTrue(jupiter.isFocused() && saturn.isFocused());
        // Aspects are drawn before the planets take their focus, so the focus change asks for
        // another frame, which shows the glow.
        assertTrue(shadowOf(chart).wasInvalidated());
        canvas = draw();
        assertFalse(chart(false).getPlanets().get(0).isFocused());
        // Exactly one path carries a mask filter in this frame: the one aspect glow among the
        // focused planets.
        assertEquals(1, glows(canvas));

        // A third tap on the sign removes the focus again.
        tap(aquarius);
        draw();
        assertFalse(jupiter.isFocused());
        // A planet tapped twice pins its focus; twice more releases it.
        tap(saturn.getBound());
        tap(saturn.getBound());
        canvas = draw();
        assertTrue(saturn.isFocused());
        // With only Saturn focused, no aspect glows.
        assertEquals(0, glows(canvas));
        // After one further tap and a frame, Saturn is no longer focused.
        tap(saturn.getBound());
        draw();
        assertFalse(saturn.isFocused());
    }

    private static int glows(ShadowLegacyCanvas canvas) {
        int glows = 0;
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            // Only the glow paint has a mask filter, so counting mask filters counts glows.
            glows += canvas.getDrawnPathPaint(i).getMaskFilter() != null ? 1 : 0;
        }
        return glows;
    }

    @Test
    public void pinchZoomsAndBringsDegreeTicks() {
        // Path count of an unzoomed frame, the baseline for the zoomed one.
        final int paths = draw().getPathPaintHistoryCount();
        final long t = SystemClock.uptimeMillis();
        final MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        // Both fingers lie on y = 400; rows are the x positions for down, pointer down, two moves
        // and pointer up, so the span grows 200, 400, 600 and the detector reports a scale above
        // 1.
        final int[][] spans = {{300, 300}, {200, 400}, {100, 500}, {0, 600}, {0, 600}};
        // The pointer index 1 is shifted into the action so the pointer down and pointer up refer
        // to the second finger.
        final int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = spans[i][0];
            coords[1].x = spans[i][1];
            coords[0].y = coords[1].y = 400;
            // The pointer count is 1 for the first event and 2 for the rest.
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? 1 : 2, pointers, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(chart.mScaleFactor > 1);
        // No ACTION_UP is sent, only a pointer up, so no tap is taken and nothing is selected.
        assertNull(chart.currentPlanet);
        // The zoomed frame draws exactly 180 more paths than the unzoomed one.
        assertEquals(paths + 180, draw().getPathPaintHistoryCount());
    }

    @Test
    public void lagMarkShowsWhenComputeAndRenderExceedTheFrameBudget() {
        // A canvas on which each of the 22 icons takes 10 ms, well over the 33 ms budget.
        final Canvas slow = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                // Sleeping after each bitmap draw stretches the render time without changing what
                // is drawn.
                super.drawBitmap(bitmap, src, dst, paint);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt fails the test instead of being ignored.
                    throw new AssertionError(e);
                }
            }
        };
        assertTrue(hasLagMark(draw(slow)));
    }

    private boolean hasLagMark(ShadowLegacyCanvas canvas) {
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            // The lag mark is a circle centred 5 px in from the view's bottom-right corner.
            if (canvas.getDrawnCircle(i).centerX == chart.getWidth() - 5
                    && canvas.getDrawnCircle(i).centerY == chart.getHeight() - 5) {
                return true;
            }
        }
        return false;
    }
}
