/*
 * Stand-in for libpag's PAGPlayer (libpag is a native renderer whose .so files cannot load on a host
 * JVM): keeps the composition, surface, scale mode and progress it is given; flush draws nothing.
 */
package org.libpag;

public class PAGPlayer {
    private PAGSurface surface;
    private PAGComposition composition;
    private int scaleMode = PAGScaleMode.LetterBox;
    private double progress;

    public void setSurface(PAGSurface surface) {
        this.surface = surface;
    }

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    /** Clamped to 0..1. */
    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    /** True when there is a composition and a surface to draw it on. */
    public boolean flush() {
        return surface != null && composition != null;
    }

    public void release() {
        surface = null;
        composition = null;
    }
}
