/*
 * Stand-in for GPUPixel (see GPUPixel): the start of a chain, handing its frames to its targets.
 */
package com.evnenex.gpupixel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GPUPixelSource {
    /** Id of the matching object on the library's side; 0 when there is none (yet, or any more). */
    protected long mNativeClassID = 0;
    private final List<GPUPixelTarget> targets = new CopyOnWriteArrayList<>();

    /** Adds a target and returns it when it is itself a source, so chains read source.addTarget(a).addTarget(b). */
    public GPUPixelSource addTarget(GPUPixelTarget target) {
        targets.add(target);
        if (target instanceof GPUPixelView) {
            GPUPixel.getInstance().setGLSurfaceView((GPUPixelView) target);
        }
        return target instanceof GPUPixelSource ? (GPUPixelSource) target : this;
    }

    /**
     * On the drawing thread, hands the source's latest frame to the targets (when bUpdateTargets),
     * then asks the view to show it (when bRequestRender).
     */
    public void proceed(final boolean bUpdateTargets, final boolean bRequestRender, final long timestampNs) {
        GPUPixel.getInstance().runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mNativeClassID == 0 || !bUpdateTargets) return;
                GPUPixel.SourceCamera camera = GPUPixel.sourceCamera(mNativeClassID);
                byte[] rgba = camera == null ? null : camera.rgba;
                if (rgba != null) {
                    deliver(rgba, camera.width, camera.height, timestampNs);
                }
            }
        });
        if (bRequestRender) {
            GPUPixel.getInstance().requestRender();
        }
    }

    protected void deliver(byte[] rgba, int width, int height, long timestampNs) {
        for (GPUPixelTarget target : targets) {
            target.onFrame(rgba, width, height, timestampNs);
        }
    }
}
