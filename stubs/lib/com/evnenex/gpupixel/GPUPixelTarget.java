/*
 * Stand-in for GPUPixel (see GPUPixel): something frames are handed to, a filter or the view.
 */
package com.evnenex.gpupixel;

public interface GPUPixelTarget {
    /** An upright RGBA frame (4 bytes a pixel, row by row); timestampNs is its capture time. */
    void onFrame(byte[] rgba, int width, int height, long timestampNs);
}
