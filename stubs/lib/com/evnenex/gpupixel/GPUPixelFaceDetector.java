/*
 * Stand-in for GPUPixel (see GPUPixel): its face-landmark detector. The face model is native, so
 * this one finds no face in any picture.
 */
package com.evnenex.gpupixel;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Closeable;

public class GPUPixelFaceDetector implements Closeable {
    private boolean closed;

    public GPUPixelFaceDetector(Context context) {
    }

    /** Landmarks of the largest face as x,y pairs; empty when no face is found. */
    public float[] detectLargestFace(Bitmap bitmap) {
        if (closed) throw new IllegalStateException("detector closed");
        return new float[0];
    }

    @Override
    public void close() {
        closed = true;
    }
}
