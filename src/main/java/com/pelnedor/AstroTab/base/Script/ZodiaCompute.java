/*
 * Turns an instant and a place into a chart: approximate planet longitudes from Keplerian elements
 * and the Moon from a short periodic series, then sidereal time, ASC and MC, Placidus cusps with
 * an equal-quadrant fallback, spread icon positions and aspects. The maths is all static. Each of
 * two Builders, natal and outer, owns a ResultContainer, refills it in place while holding a lock
 * on it, and then notifies its listener. Transit aspects link the outer builder's planets to the
 * natal builder's, so the natal chart must compute first.
 */
package com.pelnedor.AstroTab.base.Script;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Computes a chart: the ten planets' geocentric ecliptic longitudes of date, the ASC and MC,
 * Placidus houses and the aspects, for an instant (UTC) and a place.
 */
public class ZodiaCompute {
    public interface OnComputationDoneListener {
        void onComputationDone(Builder zodiaComputeBuilder);
    }

    static final String[] PLANET_NAMES = {"Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter",
            "Saturn", "Uranus", "Neptune", "Pluto"};
    /** Icons closer than this (degrees) overlap on the inner ring. */
    static final double ICON_GAP = 15;
    private static final double J2000 = 2451545.0;
    /**
     * Degrees per Julian century added to J2000-frame longitudes to refer them to the equinox of
     * date.
     */
    private static final double GENERAL_PRECESSION = 1.3969713;
    /**
     * Keplerian elements at J2000 on the J2000 ecliptic, then their rates per Julian century
     * (fit for 1800 to 2050): a (AU), e, I, mean longitude L, longitude of perihelion, longitude
     * of the ascending node (degrees). Rows: Mercury, Venus, Earth-Moon barycentre, Mars, Jupiter,
     * Saturn, Uranus, Neptune, Pluto.
     */
    private static final double[][] ELEMENTS = {
            {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
                    0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
            {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
                    0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
            {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
                    0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0},
            {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
                    0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
            {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
                    -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
            {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
                    -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
            {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
                    -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
            {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
                    0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
            {39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
                    -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482},
    };
    /**
     * The Earth-Moon barycentre row, used as the Earth's position.
     */
    private static final int EARTH = 2;
    /** The Moon's main periodic terms in longitude: degrees, then multiples of D, M, M', F. */
    private static final double[][] MOON_TERMS = {
            {6.288774, 0, 0, 1, 0}, {1.274027, 2, 0, -1, 0}, {0.658314, 2, 0, 0, 0},
            {0.213618, 0, 0, 2, 0}, {-0.185116, 0, 1, 0, 0}, {-0.114332, 0, 0, 0, 2},
            {0.058793, 2, 0, -2, 0}, {0.057066, 2, -1, -1, 0}, {0.053322, 2, 0, 1, 0},
            {0.045758, 2, -1, 0, 0}, {-0.040923, 0, 1, -1, 0}, {-0.034720, 1, 0, 0, 0},
            {-0.030383, 0, 1, 1, 0}, {0.015327, 2, 0, 0, -2}, {-0.012528, 0, 0, 1, 2},
            {0.010980, 0, 0, 1, -2}, {0.010675, 4, 0, -1, 0}, {0.010034, 0, 0, 3, 0},
            {0.008548, 4, 0, -2, 0},
    };

    /** An angle in degrees brought into [0, 360). */
    public static double normalize(double degrees) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30 and needs the added 360, while
        // 720 gives 0.
        final double d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    /** Julian centuries since J2000 for an instant in milliseconds. */
    static double centuries(long millis) {
        // Days since 1970 plus 2440587.5, the Julian Day of the Unix epoch, give the Julian Day; t
        // = 1 is 36525 days after the J2000 instant.
        return (millis / 86400000.0 + 2440587.5 - J2000) / 36525;
    }

    /** Heliocentric ecliptic (J2000) x, y, z in AU of the body in row i of ELEMENTS. */
    static double[] heliocentric(int i, double t) {
        final double[] el = ELEMENTS[i];
        // Each element is its J2000 value in columns 0 to 5 plus its rate, in columns 6 to 11,
        // times t.
        final double a = el[0] + el[6] * t;
        final double e = el[1] + el[7] * t;
        final double inc = Math.toRadians(el[2] + el[8] * t);
        final double meanLongitude = el[3] + el[9] * t;
        final double perihelion = el[4] + el[10] * t;
        final double node = Math.toRadians(el[5] + el[11] * t);
        // w is the argument of perihelion, the perihelion longitude minus the node; m is the mean
        // anomaly in radians.
        final double w = Math.toRadians(perihelion) - node;
        final double m = Math.toRadians(normalize(meanLongitude - perihelion));
        double ecc = m;
        // Newton's method on Kepler's equation E - e sin E = M, starting from E = M, with a fixed
        // 20 steps and no convergence test.
        for (int k = 0; k < 20; k++) {
            ecc -= (ecc - e * Math.sin(ecc) - m) / (1 - e * Math.cos(ecc));
        }
        // Coordinates in the orbit plane with x toward perihelion, then rotated by the perihelion
        // argument, inclination and node into the ecliptic frame.
        final double xp = a * (Math.cos(ecc) - e);
        final double yp = a * Math.sqrt(1 - e * e) * Math.sin(ecc);
        final double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(node), sn = Math.sin(node);
        final double ci = Math.cos(inc), si = Math.sin(inc);
        return new double[]{
                (cw * cn - sw * sn * ci) * xp + (-sw * cn - cw * sn * ci) * yp,
                (cw * sn + sw * cn * ci) * xp + (-sw * sn + cw * cn * ci) * yp,
                sw * si * xp + cw * si * yp};
    }

    /** Geocentric ecliptic longitude of date (degrees) of a planet, Sun 0 to Pluto 9. */
    static double planetLongitude(int planet, double t) {
        if (planet == 1) {
            return moonLongitude(t);
        }
        // The Sun's geocentric position is the negative of the Earth's heliocentric one, and a
        // planet's adds its own heliocentric vector. Only x and y are used, since the longitude
        // ignores latitude.
        final double[] earth = heliocentric(EARTH, t);
        double x = -earth[0], y = -earth[1];
        if (planet > 1) {
            // Rows of ELEMENTS skip the Sun and Moon and hold the Earth between Venus and Mars.
            final double[] body = heliocentric(planet < 4 ? planet - 2 : planet - 1, t);
            x += body[0];
            y += body[1];
        }
        return normalize(Math.toDegrees(Math.atan2(y, x)) + GENERAL_PRECESSION * t);
    }

    static double moonLongitude(double t) {
        // d is the mean elongation, m the Sun's mean anomaly, mp the Moon's mean anomaly and f its
        // argument of latitude, all in degrees and left unnormalized because sine is periodic.
        final double d = 297.8501921 + 445267.1114034 * t;
        final double m = 357.5291092 + 35999.0502909 * t;
        final double mp = 134.9633964 + 477198.8675055 * t;
        final double f = 93.2720950 + 483202.0175233 * t;
        // The Moon's mean longitude, to which each term adds its coefficient times the sine of its
        // combination of d, m, mp and f.
        double longitude = 218.3164477 + 481267.88123421 * t;
        for (double[] term : MOON_TERMS) {
            longitude += term[0] * Math.sin(Math.toRadians(
                    term[1] * d + term[2] * m + term[3] * mp + term[4] * f));
        }
        return normalize(longitude);
    }

    /** Local sidereal time in degrees (the right ascension of the MC). */
    static double siderealTime(long millis, double longitudeEast) {
        // Days since J2000 give Greenwich mean sidereal time, and adding the east longitude makes
        // it local, so longitude -90 subtracts 90 degrees.
        final double days = millis / 86400000.0 + 2440587.5 - J2000;
        final double t = days / 36525;
        return normalize(280.46061837 + 360.98564736629 * days + 0.000387933 * t * t
                + longitudeEast);
    }

    static double obliquity(double t) {
        return 23.439291 - 0.0130042 * t;
    }

    /** The ecliptic longitude that has this right ascension (degrees). */
    private static double eclipticFromRightAscension(double ra, double eps) {
        final double r = Math.toRadians(ra);
        // Solves tan(lon) = tan(ra) / cos(eps), and atan2 keeps lon in ra's quadrant: ra 90 gives
        // 90 and ra 180 gives 180.
        return normalize(Math.toDegrees(Math.atan2(Math.sin(r), Math.cos(r) * Math.cos(eps))));
    }

    static double midheaven(double ramc, double obliquity) {
        return eclipticFromRightAscension(ramc, Math.toRadians(obliquity));
    }

    static double ascendant(double ramc, double obliquity, double latitude) {
        final double r = Math.toRadians(ramc), eps = Math.toRadians(obliquity);
        // At RAMC 0 on the equator the second argument is -0.0 and atan2(1, -0.0) is 90, so the
        // ASC is 90 degrees while the MC is 0.
        return normalize(Math.toDegrees(Math.atan2(Math.cos(r),
                -(Math.sin(r) * Math.cos(eps) + Math.tan(Math.toRadians(latitude)) * Math.sin(eps)))));
    }

    /**
     * The twelve cusps, house 1 first, by Placidus; where its arcs have no solution (beyond the
     * polar circles) the quadrants between the angles are trisected (Porphyry).
     */
    static double[] houseCusps(double ramc, double obliquity, double latitude) {
        final double mc = midheaven(ramc, obliquity);
        final double asc = ascendant(ramc, obliquity, latitude);
        final double[] cusps = new double[12];
        // cusps[i] is house i + 1's cusp, so index 0 is the ASC and index 9 the MC.
        cusps[0] = asc;
        cusps[9] = mc;
        // Houses 11, 12 lie a third and two thirds of the semi-diurnal arc east of the MC; houses
        // 3, 2 a third and two thirds of the semi-nocturnal arc east of the IC.
        cusps[10] = placidus(ramc, obliquity, latitude, 1 / 3.0, false);
        cusps[11] = placidus(ramc, obliquity, latitude, 2 / 3.0, false);
        cusps[1] = placidus(ramc, obliquity, latitude, 2 / 3.0, true);
        cusps[2] = placidus(ramc, obliquity, latitude, 1 / 3.0, true);
        // Any NaN makes the sum NaN, so one unsolvable cusp sends all four intermediate cusps to
        // the fallback together.
        if (Double.isNaN(cusps[10] + cusps[11] + cusps[1] + cusps[2])) {
            // With MC 270 and ASC 0, upper = 90 / 3 = 30 puts cusps 11 and 12 at 300 and 330, and
            // lower = normalize(450) / 3 = 30 puts cusps 2 and 3 at 30 and 60.
            final double upper = normalize(asc - mc) / 3;
            final double lower = normalize(mc + 180 - asc) / 3;
            cusps[10] = normalize(mc + upper);
            cusps[11] = normalize(mc + 2 * upper);
            cusps[1] = normalize(asc + lower);
            cusps[2] = normalize(asc + 2 * lower);
        }
        // Houses 4 to 9 lie opposite houses 10, 11, 12, 1, 2 and 3: i = 3 takes cusps[9] and i = 8
        // takes cusps[2].
        for (int i = 3; i < 9; i++) {
            cusps[i] = normalize(cusps[(i + 6) % 12] + 180);
        }
        return cusps;
    }

    private static double placidus(double ramc, double obliquity, double latitude,
                                   double fraction, boolean belowHorizon) {
        final double eps = Math.toRadians(obliquity);
        final double tanLat = Math.tan(Math.toRadians(latitude));
        // The first guess is the equator's trisection, which is exact at latitude 0: tanLat is 0
        // and the semi-diurnal arc is 90, so fractions 1/3 and 2/3 give ramc + 30 and + 60 above,
        // ramc + 150 and + 120 below.
        double ra = ramc + (belowHorizon ? 180 - 90 * fraction : 90 * fraction);
        double lon = Double.NaN;
        for (int k = 0; k < 30; k++) {
            lon = eclipticFromRightAscension(ra, eps);
            final double decl = Math.asin(Math.sin(eps) * Math.sin(Math.toRadians(lon)));
            // cos H = -tan(lat) tan(decl); beyond the polar circles the argument can leave [-1,
            // 1], acos gives NaN, and NaN is passed back to trigger houseCusps' fallback.
            final double diurnal = Math.toDegrees(Math.acos(-tanLat * Math.tan(decl)));
            if (Double.isNaN(diurnal)) {
                return Double.NaN;
            }
            // Below the horizon the semi-nocturnal arc, 180 - diurnal, is measured back from the
            // IC at ramc + 180; the loop always runs its 30 passes.
            ra = belowHorizon ? ramc + 180 - fraction * (180 - diurnal) : ramc + fraction * diurnal;
        }
        return eclipticFromRightAscension(ra, eps);
    }

    /** Spreads crowded planets' icons at least gap degrees apart around their cluster's centre. */
    static void spread(ArrayList<Planet> planets, double gap) {
        // Sorting a copy leaves the caller's list order untouched; only corrected longitudes
        // change.
        final ArrayList<Planet> sorted = new ArrayList<>(planets);
        sorted.sort(Comparator.comparingDouble(Planet::getLongitude));
        final int n = sorted.size();
        // Start after the widest empty arc so that no cluster straddles 360/0.
        int start = 0;
        double widest = -1;
        for (int i = 0; i < n; i++) {
            // The gap before planet i runs from its predecessor, with the last planet wrapping to
            // the first, and start becomes the planet after the widest gap.
            final double empty = normalize(sorted.get(i).getLongitude()
                    - sorted.get((i + n - 1) % n).getLongitude());
            if (empty > widest) {
                widest = empty;
                start = i;
            }
        }
        final double base = sorted.get(start).getLongitude();
        final double[] unwrapped = new double[n];
        for (int k = 0; k < n; k++) {
            // unwrapped rises from base without wrapping: with base 350 a planet at 10 becomes
            // 370, so cluster means never average across 0.
            unwrapped[k] = base + normalize(sorted.get((start + k) % n).getLongitude() - base);
        }
        // Each cluster runs from its first index to the next cluster's; neighbours whose spread
        // icons would overlap are merged until none do.
        final ArrayList<Integer> firsts = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            firsts.add(k);
        }
        // Adjacent clusters merge when cluster c's last icon plus gap passes cluster c + 1's first
        // icon, and c steps back one because the wider cluster's new centre may now hit its left
        // neighbour. The 1e-9 stops icons exactly one gap apart from merging through rounding.
        // With gap 15, longitudes 100 and 105 merge since 115 > 105, giving centre 102.5 and icons
        // at 95 and 110.
        for (int c = 0; c + 1 < firsts.size(); ) {
            final int from = firsts.get(c), to = firsts.get(c + 1);
            final int end = c + 2 < firsts.size() ? firsts.get(c + 2) : n;
            if (place(unwrapped, from, to, to - 1, gap) + gap > place(unwrapped, to, end, to, gap) + 1e-9) {
                firsts.remove(c + 1);
                c = Math.max(0, c - 1);
            } else {
                c++;
            }
        }
        for (int c = 0; c < firsts.size(); c++) {
            final int from = firsts.get(c), to = c + 1 < firsts.size() ? firsts.get(c + 1) : n;
            for (int k = from; k < to; k++) {
                sorted.get((start + k) % n).setCorrectedLongitude(place(unwrapped, from, to, k, gap));
            }
        }
    }

    /**
     * Icons of cluster [from, to) sit gap apart around the mean of its longitudes, each offset by
     * its rank minus the middle rank, so three icons get -gap, 0 and +gap.
     */
    private static double place(double[] longitudes, int from, int to, int k, double gap) {
        double centre = 0;
        for (int i = from; i < to; i++) {
            centre += longitudes[i] / (to - from);
        }
        return centre + (k - from - (to - from - 1) / 2.0) * gap;
    }

    /** A chart's results; its builder fills them in place. */
    public static class ResultContainer {
        /**
         * Null until the first compute finishes; the outer builder reads it on the natal results
         * as the sign they are ready.
         */
        private Builder builder;
        private final ArrayList<Planet> planets = new ArrayList<>();
        private final ArrayList<House> houses = new ArrayList<>();
        /**
         * Index -1 and no flag bits; spread and the aspect loops work only on the planets list, so
         * these two take part in neither.
         */
        private final Planet ASC = new Planet(-1, "ASC");
        private final Planet MC = new Planet(-1, "MC");
        private final AspectList natalAspects = new AspectList();
        private final AspectList transitAspects = new AspectList();

        ResultContainer() {
            for (int i = 0; i < PLANET_NAMES.length; i++) {
                planets.add(new Planet(i, PLANET_NAMES[i], Planet.FLAG_DRAWN,
                        Planet.FLAG_NATAL_ASPECTS, Planet.FLAG_TRANSIT_ASPECTS));
            }
            for (int i = 1; i <= 12; i++) {
                houses.add(new House(i));
            }
        }

        /** The builder that computed these results, or null before it has. */
        public Builder getBuilder() {
            return builder;
        }

        public ArrayList<Planet> getPlanets() {
            return planets;
        }

        public ArrayList<House> getHouses() {
            return houses;
        }

        public Planet getASC() {
            return ASC;
        }

        public Planet getMC() {
            return MC;
        }

        public AspectList getNatalAspects() {
            return natalAspects;
        }

        /** The outer chart's planets against the natal chart's (outer builder only). */
        public AspectList getTransitAspects() {
            return transitAspects;
        }
    }

    /** getInstance(false) builds the natal (inner) chart, getInstance(true) the outer one. */
    public static class Builder {
        /**
         * One builder per chart kind for the whole process, created on first request.
         */
        private static Builder inner;
        private static Builder outer;

        private final boolean transit;
        private final ResultContainer result = new ResultContainer();
        private OnComputationDoneListener listener;
        /**
         * The construction instant until setDate replaces it.
         */
        private long date = System.currentTimeMillis();
        private double latitude;
        private double longitude;
        private int computeTime;
        private int renderTime;

        private Builder(boolean transit) {
            this.transit = transit;
        }

        /**
         * Synchronized so concurrent first calls cannot create two builders of one kind.
         */
        public static synchronized Builder getInstance(boolean transit) {
            if (transit) {
                if (outer == null) {
                    outer = new Builder(true);
                }
                return outer;
            }
            if (inner == null) {
                inner = new Builder(false);
            }
            return inner;
        }

        /** The chart's instant, in milliseconds since 1970 UTC. */
        public Builder setDate(long millis) {
            this.date = millis;
            return this;
        }

        /** The chart's place: latitude north-positive, longitude east-positive, in degrees. */
        public Builder setLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public void setOnComputationDoneListener(OnComputationDoneListener listener) {
            this.listener = listener;
        }

        public ResultContainer getResult() {
            return result;
        }

        /** How long the last computation took, in milliseconds. */
        public int getComputeTime() {
            return computeTime;
        }

        public void setRenderTime(int renderTime) {
            this.renderTime = renderTime;
        }

        /** Fills the results for the instant and place, then tells the listener. */
        public void compute() {
            final long begin = System.nanoTime();
            final double t = centuries(date);
            synchronized (result) {
                for (Planet planet : result.planets) {
                    // setLongitude also resets the corrected longitude, so spread must run after
                    // this loop. Clearing each planet's list drops the previous pass's aspects.
                    planet.setLongitude(planetLongitude(planet.getIndex(), t));
                    planet.getAspectList().clear();
                }
                final double ramc = siderealTime(date, longitude);
                final double[] cusps = houseCusps(ramc, obliquity(t), latitude);
                for (int i = 0; i < 12; i++) {
                    // House i ends at the next cusp, and house 12 ends at house 1's cusp.
                    result.houses.get(i).setCusps(cusps[i], cusps[(i + 1) % 12]);
                }
                result.ASC.setLongitude(cusps[0]);
                result.MC.setLongitude(cusps[9]);
                spread(result.planets, ICON_GAP);
                result.natalAspects.clear();
                // Each unordered pair is checked once, 45 pairs for 10 planets; setHouse relies on
                // the cusps set above.
                for (int i = 0; i < result.planets.size(); i++) {
                    final Planet planet = result.planets.get(i);
                    planet.setHouse(result.houses);
                    for (int j = i + 1; j < result.planets.size(); j++) {
                        add(result.natalAspects, Aspect.find(planet, result.planets.get(j)));
                    }
                }
                // Only this builder's own planets were cleared above, so old transit aspects are
                // taken out of the natal planets' lists here; removing one already gone after a
                // natal recompute changes nothing.
                for (Aspect old : result.transitAspects) {
                    old.getSecondPlanet().getAspectList().remove(old);
                }
                result.transitAspects.clear();
                final ResultContainer natal = getInstance(false).result;
                // Only the outer builder, and only after the natal chart has computed once; each
                // aspect's first planet is the outer one and its second the natal one, 100 pairs
                // in all.
                if (transit && natal.builder != null) {
                    for (Planet planet : result.planets) {
                        for (Planet natalPlanet : natal.planets) {
                            add(result.transitAspects, Aspect.find(planet, natalPlanet));
                        }
                    }
                }
                result.builder = this;
            }
            // Elapsed nanoseconds truncated to whole milliseconds, including the time spent
            // waiting for the lock.
            computeTime = (int) ((System.nanoTime() - begin) / 1000000);
            // The local copy makes the checked listener the one called; it runs on the computing
            // thread after the lock is released.
            final OnComputationDoneListener l = listener;
            if (l != null) {
                l.onComputationDone(this);
            }
        }

        /**
         * A null from Aspect.find means no aspect; otherwise one shared object goes into the
         * chart's list and both planets' lists.
         */
        private static void add(AspectList list, Aspect aspect) {
            if (aspect != null) {
                list.add(aspect);
                aspect.getFirstPlanet().getAspectList().add(aspect);
                aspect.getSecondPlanet().getAspectList().add(aspect);
            }
        }
    }
}
