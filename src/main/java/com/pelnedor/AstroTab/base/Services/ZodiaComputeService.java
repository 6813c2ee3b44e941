/*
 * Turns the fixed 30 frames per second target into a frame budget: 1000 / 30 in integer division
 * gives 33 milliseconds.
 */
package com.pelnedor.AstroTab.base.Services;

/**
 * The chart's frame rate target.
 */
public final class ZodiaComputeService {
    private static final int FPS = 30;

    private ZodiaComputeService() {
    }

    /** The time one frame may take, compute and render together, in milliseconds. */
    public static int getFPS() {
        return 1000 / FPS;
    }
}
