/*
 * Stand-in for GPUPixel (a native camera/OpenGL beauty library; no registry serves it, and its
 * JNI part can't run here). The "native" calls are plain Java: camera frames are converted from
 * NV21 to RGBA, turned upright and handed on unchanged through the filter chain to the view; the
 * face detector finds no face, so no landmarks are ever reported.
 */
package com.evnenex.gpupixel;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class GPUPixel {
    /** Receives the face landmarks of a camera source. */
    public interface GPUPixelLandmarkCallback {
        void onFaceLandmark(float[] landmarks);
    }

    /** One camera source on the "native" side: its latest upright RGBA frame and its landmark receiver. */
    static final class SourceCamera {
        volatile byte[] rgba;
        volatile int width;
        volatile int height;
        volatile Object landmarkReceiver;
    }

    private static volatile GPUPixel instance;
    private static volatile Context appContext;
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, SourceCamera> cameras = new ConcurrentHashMap<>();

    /** Work that the library runs on its drawing thread, one job at a time in posting order. */
    private final ExecutorService drawThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GPUPixel-Draw");
        t.setDaemon(true);
        return t;
    });
    private volatile GPUPixelView view;

    public static GPUPixel getInstance() {
        if (instance == null) {
            synchronized (GPUPixel.class) {
                if (instance == null) instance = new GPUPixel();
            }
        }
        return instance;
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void runOnDraw(Runnable r) {
        drawThread.execute(r);
    }

    /** Asks the output view to show its latest frame. */
    public void requestRender() {
        GPUPixelView v = view;
        if (v != null) v.postInvalidate();
    }

    /** The view frames are drawn into, once one is a target; null before. */
    public GPUPixelView getGLSurfaceView() {
        return view;
    }

    void setGLSurfaceView(GPUPixelView v) {
        view = v;
    }

    static SourceCamera sourceCamera(long id) {
        return cameras.get(id);
    }

    public static long nativeSourceCameraNew() {
        long id = nextId.getAndIncrement();
        cameras.put(id, new SourceCamera());
        return id;
    }

    public static void nativeSourceCameraDestroy(long id) {
        cameras.remove(id);
    }

    public static void nativeSourceCameraFinalize(long id) {
        cameras.remove(id);
    }

    public static void nativeSetLandmarkCallback(Object receiver, long id) {
        SourceCamera camera = cameras.get(id);
        if (camera != null) camera.landmarkReceiver = receiver;
    }

    /**
     * Takes a camera frame of width x height pixels (argb holds them as 0xAARRGGBB, in the sensor's
     * landscape order) and stores it upright as width x height RGBA bytes: the sensor image is turned
     * a quarter to the left for rotation 0 (front camera) and a quarter to the right for 7 (back camera).
     */
    public static void nativeSourceCameraSetFrame(long id, int width, int height, int[] argb, int rotation) {
        SourceCamera camera = cameras.get(id);
        if (camera == null || argb == null || argb.length < width * height) return;
        // The sensor frame is height wide and width high.
        int srcW = height;
        int srcH = width;
        byte[] out = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx;
                int sy;
                if (rotation == 7) {
                    sx = y;
                    sy = srcH - 1 - x;
                } else {
                    sx = srcW - 1 - y;
                    sy = x;
                }
                int p = argb[sy * srcW + sx];
                int o = (y * width + x) * 4;
                out[o] = (byte) (p >> 16);
                out[o + 1] = (byte) (p >> 8);
                out[o + 2] = (byte) p;
                out[o + 3] = (byte) (p >>> 24);
            }
        }
        camera.width = width;
        camera.height = height;
        camera.rgba = out;
    }

    /** Converts an NV21 frame (Y plane, then interleaved V/U at half resolution) to 0xAARRGGBB pixels. */
    public static void nativeYUVtoRBGA(byte[] yuv, int width, int height, int[] out) {
        int frameSize = width * height;
        if (yuv == null || out == null || yuv.length < frameSize * 3 / 2 || out.length < frameSize) return;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int yy = Math.max(0, (yuv[y * width + x] & 0xFF) - 16);
                int uvIndex = uvRow + (x & ~1);
                int v = (yuv[uvIndex] & 0xFF) - 128;
                int u = (yuv[uvIndex + 1] & 0xFF) - 128;
                int r = clamp((1192 * yy + 1634 * v) >> 10);
                int g = clamp((1192 * yy - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * yy + 2066 * u) >> 10);
                out[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }
}
