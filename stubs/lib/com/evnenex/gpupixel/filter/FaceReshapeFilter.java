/*
 * Stand-in for GPUPixel (see com.evnenex.gpupixel.GPUPixel): face thinning and eye enlarging,
 * driven by the face landmarks. The frame passes through unchanged.
 */
package com.evnenex.gpupixel.filter;

import com.evnenex.gpupixel.GPUPixelFilter;

public class FaceReshapeFilter extends GPUPixelFilter {
    private volatile float thinLevel;
    private volatile float bigeyeLevel;
    private volatile float[] faceLandmark = new float[0];

    public void setThinLevel(float level) {
        thinLevel = level;
    }

    public void setBigeyeLevel(float level) {
        bigeyeLevel = level;
    }

    public void setFaceLandmark(float[] landmarks) {
        faceLandmark = landmarks;
    }
}
