/*
 * Checks the astronomy against known sky events and hand-worked values: planet longitudes through
 * centuries and planetLongitude, sidereal time, the ascendant, the midheaven and Placidus cusps
 * with their polar fallback, icon spreading, aspect orbs, and the Builder pair computing a natal
 * and a transit chart. All angles are compared modulo 360, so values either side of 0° count as
 * close.
 */
package com.pelnedor.AstroTab.base.Script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZodiaComputeTest {
    private static double at(String iso, int planet) {
        return ZodiaCompute.planetLongitude(planet, ZodiaCompute.centuries(Instant.parse(iso).toEpochMilli()));
    }

    private static void assertAngle(double expected, double actual, double tolerance) {
        // IEEEremainder puts the difference in -180..180, so 359.99 and 0.01 differ by 0.02, not
        // 359.98.
        assertEquals(0, Math.IEEEremainder(actual - expected, 360), tolerance);
    }

    private static Planet planet(double longitude) {
        final Planet planet = new Planet(0, "P" + longitude);
        planet.setLongitude(longitude);
        return planet;
    }

    @Test
    public void planetsStandWhereKnownEventsPutThem() {
        // At the March equinox the Sun is at 0°, and at the June solstice at 90°.
        assertAngle(0, at("2024-03-20T03:06:00Z", 0), 0.02);
        assertAngle(90, at("2024-06-20T20:51:00Z", 0), 0.02);
        // At a solar eclipse the Sun and Moon share a longitude; the Moon moves faster, so its
        // tolerance is looser.
        assertAngle(19.4, at("2024-04-08T18:21:00Z", 0), 0.05);
        assertAngle(19.4, at("2024-04-08T18:21:00Z", 1), 0.1);
        // Planets 5 and 6 stand at the same longitude at this instant.
        assertAngle(300.48, at("2020-12-21T18:20:00Z", 5), 0.1);
        assertAngle(300.48, at("2020-12-21T18:20:00Z", 6), 0.1);
        assertAngle(300, at("2024-11-19T20:30:00Z", 9), 0.05);
    }

    @Test
    public void angleAndHousesFollowSiderealTimeAndLatitude() {
        // At sidereal time 0 with obliquity 23.44, the midheaven is 0°, and the ascendant at
        // latitude 0 is 90°.
        assertAngle(0, ZodiaCompute.midheaven(0, 23.44), 1e-9);
        assertAngle(90, ZodiaCompute.ascendant(0, 23.44, 0), 1e-9);
        // Greenwich sidereal time at J2000.0 is 280.46 degrees; 90 degrees east adds 90.
        assertAngle(10.46, ZodiaCompute.siderealTime(946728000000L, 90), 0.01);

        // At sidereal time 123° and latitude 48.85°, index 0 must be the ascendant (cusp 1) and
        // index 9 the midheaven (cusp 10).
        final double[] cusps = ZodiaCompute.houseCusps(123, 23.44, 48.85);
        assertAngle(ZodiaCompute.ascendant(123, 23.44, 48.85), cusps[0], 1e-9);
        assertAngle(ZodiaCompute.midheaven(123, 23.44), cusps[9], 1e-9);
        // Summing the forward widths checks that the cusps run in order exactly once around the
        // circle, with each house between 5° and 90° wide.
        double turn = 0;
        for (int i = 0; i < 12; i++) {
            final double width = ZodiaCompute.normalize(cusps[(i + 1) % 12] - cusps[i]);
            assertTrue(width > 5 && width < 90);
            turn += width;
        }
        assertEquals(360, turn, 1e-9);

        // Beyond the polar circle Placidus has no cusps: the quadrants are trisected.
        final double[] polar = ZodiaCompute.houseCusps(123, 23.44, 75);
        // third is a third of the arc from cusp 10 to cusp 1; cusps 11 and 12 lie one and two
        // thirds along it, and opposite cusps such as 3 and 9 differ by 180°.
        final double third = ZodiaCompute.normalize(polar[0] - polar[9]) / 3;
        assertAngle(polar[9] + third, polar[10], 1e-9);
        assertAngle(polar[9] + 2 * third, polar[11], 1e-9);
        assertAngle(polar[2] + 180, polar[8], 1e-9);
    }

    @Test
    public void crowdedIconsSpreadAcrossZeroAndALonePlanetStays() {
        // 359° and 1° are 2° apart across 0°, closer than 15, so each moves 6.5° away from their
        // midpoint at 0°, ending 15° apart at 352.5 and 7.5; the planet at 100° has no neighbour
        // and stays.
        final ArrayList<Planet> planets = new ArrayList<>(Arrays.asList(planet(359), planet(1), planet(100)));
        ZodiaCompute.spread(planets, 15);
        assertAngle(352.5, planets.get(0).getCorrectedLongitude(), 1e-9);
        assertAngle(7.5, planets.get(1).getCorrectedLongitude(), 1e-9);
        assertAngle(100, planets.get(2).getCorrectedLongitude(), 1e-9);
    }

    @Test
    public void aspectsHoldWithinTheirOrb() {
        // 137.9 - 10 = 127.9 is 7.9 from the 120° trine and inside its orb; 138.1 gives 8.1 and no
        // aspect.
        final Aspect trine = Aspect.find(planet(10), planet(137.9));
        assertEquals(Aspect.Kind.TRINE, trine.getKind());
        assertEquals(7.9, trine.getOrb(), 1e-9);
        assertNull(Aspect.find(planet(10), planet(138.1)));
        // 350° to 21.5° is a separation of 31.5° across 0°, a minor aspect; 22.1 gives 32.1° and
        // no aspect.
        assertTrue(Aspect.find(planet(350), planet(21.5)).isMinor());
        assertNull(Aspect.find(planet(350), planet(22.1)));
    }

    @Test
    public void computationNotifiesItsListenerWithTransitsAgainstTheNatalChart() {
        // getInstance(false) and getInstance(true) return the natal and transit builders, shared
        // with the rest of the app; natal is computed first so the transit aspects have natal
        // planets to point to.
        final ZodiaCompute.Builder natal = ZodiaCompute.Builder.getInstance(false);
        final ZodiaCompute.Builder transits = ZodiaCompute.Builder.getInstance(true);
        final ZodiaCompute.Builder[] done = new ZodiaCompute.Builder[1];
        // The listener receives the builder that finished; it is cleared at the end so it does not
        // stay on the shared builder for later tests.
        transits.setOnComputationDoneListener(builder -> done[0] = builder);
        natal.setDate(Instant.parse("2020-12-21T18:20:00Z").toEpochMilli()).setLocation(48.85, 2.35).compute();
        transits.setDate(Instant.parse("2024-04-08T18:21:00Z").toEpochMilli()).setLocation(48.85, 2.35).compute();
        assertSame(transits, done[0]);
        assertSame(transits, transits.getResult().getBuilder());
        // Planet 0 of the transit chart must match the Sun longitude checked above for the same
        // instant.
        assertAngle(19.4, transits.getResult().getPlanets().get(0).getLongitude(), 0.05);
        assertTrue(transits.getResult().getTransitAspects().size() > 0);
        // Each transit aspect pairs a transit planet first with a natal planet second, and is also
        // recorded in that natal planet's own aspect list.
        for (Aspect aspect : transits.getResult().getTransitAspects()) {
            assertTrue(transits.getResult().getPlanets().contains(aspect.getFirstPlanet()));
            assertTrue(natal.getResult().getPlanets().contains(aspect.getSecondPlanet()));
            assertTrue(aspect.getSecondPlanet().getAspectList().contains(aspect));
        }
        transits.setOnComputationDoneListener(null);
    }
}
