/*
 * Stand-in for GPUPixel (see GPUPixel): a filter between a source and its targets. Without GL the
 * frame passes through unchanged; each filter keeps the levels it is set to.
 */
package com.evnenex.gpupixel;

public abstract class GPUPixelFilter extends GPUPixelSource implements GPUPixelTarget {
    @Override
    public void onFrame(byte[] rgba, int width, int height, long timestampNs) {
        deliver(rgba, width, height, timestampNs);
    }
}
