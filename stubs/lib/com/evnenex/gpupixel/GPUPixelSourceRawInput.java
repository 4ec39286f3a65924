/*
 * Stand-in for GPUPixel (see GPUPixel): a source fed with raw pixels instead of the camera.
 */
package com.evnenex.gpupixel;

public class GPUPixelSourceRawInput extends GPUPixelSource {
}
