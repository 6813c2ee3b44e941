/*
 * Classifies the angle between two planets as one of nine aspect kinds, each with an exact angle,
 * a minor flag that sets its orb, and a drawing colour. find folds the separation onto 0 to 180
 * degrees and tries the kinds in declaration order, returning the first whose orb holds. The
 * resulting object never changes after construction.
 */
package com.pelnedor.AstroTab.base.Script;

/**
 * An angle between two planets that lies within its kind's orb.
 */
public class Aspect {
    public enum Kind {
        CONJUNCTION(0, false, 0xFFFFD700),
        SEXTILE(60, false, 0xFF40A0FF),
        SQUARE(90, false, 0xFFFF3030),
        TRINE(120, false, 0xFF40A0FF),
        OPPOSITION(180, false, 0xFFFF3030),
        SEMISEXTILE(30, true, 0xFFB0B0B0),
        SEMISQUARE(45, true, 0xFFB0B0B0),
        SESQUIQUADRATE(135, true, 0xFFB0B0B0),
        QUINCUNX(150, true, 0xFFB0B0B0);

        final double angle;
        final boolean minor;
        final int color;

        Kind(double angle, boolean minor, int color) {
            this.angle = angle;
            this.minor = minor;
            this.color = color;
        }

        /** How far from the exact angle the aspect still holds, in degrees. */
        double getMaxOrb() {
            // Majors allow 8 degrees and minors 2, so a sextile holds from 52 to 68 but a
            // semisquare only from 43 to 47; with these widths no two kinds' ranges overlap.
            return minor ? 2 : 8;
        }
    }

    private final Planet firstPlanet;
    private final Planet secondPlanet;
    private final Kind kind;
    private final double orb;

    private Aspect(Planet firstPlanet, Planet secondPlanet, Kind kind, double orb) {
        this.firstPlanet = firstPlanet;
        this.secondPlanet = secondPlanet;
        this.kind = kind;
        this.orb = orb;
    }

    /** The aspect the two planets form, or null when they form none. */
    static Aspect find(Planet first, Planet second) {
        // Folding makes the planets' order irrelevant: longitudes 355 and 3 give normalize(352) =
        // 352, folded to 8, a conjunction with orb 8, exactly at its limit.
        double separation = ZodiaCompute.normalize(first.getLongitude() - second.getLongitude());
        if (separation > 180) {
            separation = 360 - separation;
        }
        for (Kind kind : Kind.values()) {
            final double orb = Math.abs(separation - kind.angle);
            if (orb <= kind.getMaxOrb()) {
                return new Aspect(first, second, kind, orb);
            }
        }
        return null;
    }

    public Planet getFirstPlanet() {
        return firstPlanet;
    }

    public Planet getSecondPlanet() {
        return secondPlanet;
    }

    public Kind getKind() {
        return kind;
    }

    public double getOrb() {
        return orb;
    }

    public boolean isMinor() {
        return kind.minor;
    }

    /** Gold for a conjunction, blue for harmonious, red for tense, grey for minor aspects. */
    public int getColor() {
        return kind.color;
    }
}
