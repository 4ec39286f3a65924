/*
 * Stand-in for GPUPixel (see com.evnenex.gpupixel.GPUPixel): lip colour over the face landmarks.
 * The frame passes through unchanged.
 */
package com.evnenex.gpupixel.filter;

import com.evnenex.gpupixel.GPUPixelFilter;

public class LipstickFilter extends GPUPixelFilter {
    private volatile float blendLevel;
    private volatile float[] faceLandmark = new float[0];

    public void setBlendLevel(float level) {
        blendLevel = level;
    }

    public void setFaceLandmark(float[] landmarks) {
        faceLandmark = landmarks;
    }
}
