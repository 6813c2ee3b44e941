/*
 * Checks the chart model and its text against Robolectric resources: house and sign placement
 * across 0°, how the fixed flag holds a planet's focus, orb-sorted aspect lines, and longitude
 * formatting with rounding carries. Every planet here is built with index 0 and only a longitude
 * set.
 */
package com.pelnedor.AstroTab.base.Script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.pelnedor.AstroTab.base.util.DisplayHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private static Planet planet(String name, double longitude) {
        final Planet planet = new Planet(0, name);
        planet.setLongitude(longitude);
        return planet;
    }

    @Test
    public void planetTakesItsSignAndItsHouseAcrossZero() {
        // Twelve 30° houses starting at 350°, so house 1 runs from 350° across 0° to 20°.
        final ArrayList<House> houses = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            houses.add(new House(i + 1));
            houses.get(i).setCusps(ZodiaCompute.normalize(350 + 30 * i), ZodiaCompute.normalize(20 + 30 * i));
        }
        final Planet planet = planet("P", 5);
        planet.setHouse(houses);
        // 5° lies 15° into the 30° first house: 1 + 15 / 30 = 1.5.
        assertEquals(1.5, planet.getHouse(), 1e-9);
        assertEquals(1, planet.getHouseInt());
        assertEquals(0, planet.getSignInt());
        final Planet late = planet("L", 349.7);
        late.setHouse(houses);
        // 349.7° lies 29.7° into house 12, which runs from 320° to 350°: 12 + 29.7 / 30 = 12.99.
        assertEquals(12.99, late.getHouse(), 1e-9);
        assertEquals(11, late.getSignInt());
        // Exactly 30° begins sign index 1, not the end of sign 0.
        assertEquals(1, planet("T", 30).getSignInt());
    }

    @Test
    public void fixedPlanetKeepsItsFocus() {
        final Planet planet = planet("P", 0);
        planet.setFocus(true);
        assertTrue(planet.isFocused());
        // Once a planet is fixed, setFocus(false) leaves it focused; toggling fixed off again lets
        // the focus clear.
        planet.toggleFixed();
        planet.setFocus(false);
        assertTrue(planet.isFocused());
        planet.toggleFixed();
        planet.setFocus(false);
        assertFalse(planet.isFocused());
    }

    @Test
    public void aspectsReadTightestOrbFirst() {
        final Resources resources = RuntimeEnvironment.getApplication().getResources();
        final Planet sun = planet("Sun", 0);
        final AspectList aspects = new AspectList();
        // With Sun at 0°: Mars at 95° is a square 5° off, Moon at 1.5° a conjunction 1.5° off, and
        // Venus at 237° a trine 3° off (360 - 237 = 123), with Venus as the first planet.
        aspects.add(Aspect.find(sun, planet("Mars", 95)));
        aspects.add(Aspect.find(sun, planet("Moon", 1.5)));
        aspects.add(Aspect.find(planet("Venus", 237), sun));
        assertArrayEquals(new String[]{"Conjunction Moon 1°30'", "Trine Venus 3°00'", "Square Mars 5°00'"},
                DisplayHelper.DisplayShortAspectList(resources, aspects.orbSort(), sun));
        // The list itself keeps its insertion order after orbSort, so orbSort returns a separate
        // sorted list.
        assertEquals("Square", resources.getStringArray(com.pelnedor.AstroTab.base.R.array.aspect_names)[aspects.get(0).getKind().ordinal()]);
    }

    @Test
    public void longitudesReadInSignAndSexagesimal() {
        final Resources resources = RuntimeEnvironment.getApplication().getResources();
        // 42.57° is 12.57° into Taurus; 0.57° is 34.2 minutes, i.e. 34'12".
        assertEquals("12°34'12\" Taurus", DisplayHelper.DisplayLongitude(resources, 42.57, 2));
        assertEquals("42°34'12\"", DisplayHelper.DisplaySexadecimal(42.57, 2));
        // Rounding carries into the next minute, degree and sign.
        assertEquals("0°00'00\" Gemini", DisplayHelper.DisplayLongitude(resources, 59.9999999, 2));
        // 7.9999 at one place is 479.994 minutes, which rounds to 480 and carries to 8°00'.
        assertEquals("8°00'", DisplayHelper.DisplaySexadecimal(7.9999, 1));
    }
}
