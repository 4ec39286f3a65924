/*
 * Stand-in for GPUPixel (see com.evnenex.gpupixel.GPUPixel): skin smoothing and whitening. The
 * frame passes through unchanged; each frame is also handed to the frame callback, as the library
 * hands its output to a recorder.
 */
package com.evnenex.gpupixel.filter;

import com.evnenex.gpupixel.GPUPixelFilter;

public class BeautyFaceFilter extends GPUPixelFilter {
    /** Receives every output frame as RGBA bytes. */
    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height, long timestampNs);
    }

    private volatile float smoothLevel;
    private volatile float whiteLevel;
    private volatile FrameCallback frameCallback;

    public void setSmoothLevel(float level) {
        smoothLevel = level;
    }

    public void setWhiteLevel(float level) {
        whiteLevel = level;
    }

    public void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
    }

    @Override
    public void onFrame(byte[] rgba, int width, int height, long timestampNs) {
        FrameCallback callback = frameCallback;
        if (callback != null) callback.onFrame(rgba, width, height, timestampNs);
        super.onFrame(rgba, width, height, timestampNs);
    }
}
