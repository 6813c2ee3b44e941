/*
 * Holds aspects for a planet or a whole chart; orbSort sorts a copy, so this list keeps its
 * insertion order and equal orbs keep their relative order.
 */
package com.pelnedor.AstroTab.base.Script;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The aspects a planet takes part in.
 */
public class AspectList extends ArrayList<Aspect> {
    /** A copy, tightest orb first. */
    public AspectList orbSort() {
        final AspectList sorted = new AspectList();
        sorted.addAll(this);
        sorted.sort(Comparator.comparingDouble(Aspect::getOrb));
        return sorted;
    }
}
