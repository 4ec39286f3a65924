/*
 * Runs an Android legacy Camera as a live frame source for the GPUPixel native pipeline. Opening,
 * configuring and releasing the camera are queued in order on one shared background HandlerThread,
 * while texture creation, parameter application, preview start and frame upload are queued on the
 * GPUPixel draw thread with runOnDraw. Each preview frame reaches onPreviewFrame and is converted
 * natively into a reused RGBA IntBuffer. It is then handed to the native source with a rotation
 * value, and its byte array goes back to the camera. The preview size comes from a forced size, a
 * low-performance short-edge cascade or the screen's aspect ratio, first capped at 1920x1080. The
 * constructor never opens the camera, so initializeCamera, or a setter that restarts, must follow
 * any mode or size settings.
 */
package com.evnenex.gpupixel;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing Camera.PreviewCallback lets this object receive raw preview bytes in
 * onPreviewFrame. mNativeClassID and proceed come from GPUPixelSource.
 */
public class GPUPixelSourceCamera extends GPUPixelSource implements Camera.PreviewCallback {

    /**
     * Written on the camera thread and read on the draw thread and the onResume worker thread. It
     * is null whenever no camera is open.
     */
    private Camera mCamera;
    /**
     * Starts at 0. The constructor may replace it with the first front-facing camera, and
     * switchCamera and setCameraId change it for the next setup.
     */
    private int mCurrentCameraId = 0;
    /**
     * Used to read the display rotation and screen size when a camera is set up.
     */
    private Context mContext;
    /**
     * Sent to nativeSourceCameraSetFrame with every frame. setUpCameraWithRetry sets it to 0 for a
     * front camera and 7 for a back camera.
     */
    private int mRotation = 0;
    /**
     * The texture the camera previews into. releaseCameraInternal clears it, and the draw-thread
     * step of setup creates a new one.
     */
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Keeps the SurfaceTexture made during setup even after mSurfaceTexture is cleared, so the
     * next setup can still release it and delete its GL texture.
     */
    private SurfaceTexture mOwnedSurfaceTexture = null;
    /**
     * GL texture name behind mOwnedSurfaceTexture, deleted together with it.
     */
    private int mTextureId = 0;
    private GPUPixelSourceRawInput SourceRawDataInput = null;
    /**
     * Holds one int per pixel and is reused across frames. It is reallocated only when the pixel
     * count changes.
     */
    private IntBuffer mRGBABuffer;

    /**
     * Holds this instance so the anonymous runnable in setLandmarkCallbck can pass it to
     * nativeSetLandmarkCallback.
     */
    private Object cameraSelf;
    /**
     * Target of onFaceLandmark. It may stay null, and then landmarks are dropped.
     */
    private GPUPixel.GPUPixelLandmarkCallback landmarkCallback;

    // 预览统计监听（按帧回调，供外层统计真实帧间隔）
    public interface PreviewStatsListener {
        /**
         * Called on the preview callback thread once per non-null frame, before that frame is
         * uploaded. timestampNanos comes from System.nanoTime, and any exception from the listener
         * is swallowed.
         */
        void onPreviewFrameTick(int frameWidth, int frameHeight, long timestampNanos);
    }
    private PreviewStatsListener previewStatsListener;

    // 可选强制预览尺寸
    private Integer forcedPreviewWidth = null;
    /**
     * Either both forced dimensions are set or both are null. They are read only while setup
     * chooses a preview size.
     */
    private Integer forcedPreviewHeight = null;
    // 预览上限，避免无上限分辨率导致性能问题
    private static final int MAX_PREVIEW_LONG_EDGE = 1920;
    /**
     * filterSizesByMaxCap keeps a size only if its long edge is at most 1920 and its short edge at
     * most 1080, whatever the orientation.
     */
    private static final int MAX_PREVIEW_SHORT_EDGE = 1080;
    // 当前预览分辨率
    private volatile int previewWidth = -1;
    /**
     * -1 means the size is not known yet. Each setup resets it, and
     * setupPreviewCallbackWithBuffers or the first frame fills it in. These fields are volatile
     * because several threads write and read them.
     */
    private volatile int previewHeight = -1;
    // 是否启用低性能模式（优先选择<=720P的分辨率）
    private volatile boolean lowPerformanceMode = false;

    /**
     * 获取当前摄像头ID
     */
    public int getCurrentCameraId() {
        // Returns the id that the next or current setup uses. A setup still queued may not have
        // opened this camera yet.
        return mCurrentCameraId;
    }

    /**
     * 设置是否启用低性能模式
     * @param enabled 是否启用低性能模式
     * @param restartImmediately 是否立即异步重启相机
     */
    public void setLowPerformanceMode(boolean enabled, boolean restartImmediately) {
        // setUpCamera only posts a job to the camera thread, so the extra thread started below
        // just enqueues the restart and ends.
        android.util.Log.i("PERF_RESOLUTION", "setLowPerformanceMode调用: enabled=" + enabled + ", restartImmediately=" + restartImmediately);
        
        // The flag is read only while setup chooses a preview size, so an open camera keeps its
        // resolution until the next setUpCamera.
        lowPerformanceMode = enabled;
        
        if (restartImmediately) {
            android.util.Log.i("PERF_RESOLUTION", "低性能模式变更，立即重新选择并设置预览分辨率（异步重启相机）");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setUpCamera(mCurrentCameraId);
                    } catch (Throwable t) {
                        android.util.Log.e("PERF_RESOLUTION", "立即重启相机失败: " + t.getMessage());
                    }
                }
            }, "GPUPixel-Camera-Restart").start();
        } else {
            android.util.Log.i("PERF_RESOLUTION", "低性能模式标志已设置为: " + enabled + ", 等待手动初始化相机");
        }
    }

    /**
     * 检查当前分辨率是否已经是720P级别
     * @return 是否当前已经是720P级别
     */
    private boolean isCurrentResolution720PLevel() {
        // Reads the live preview size from the device. For example 1280x720 has long edge 1280 in
        // 1200..1600 and short edge 720 in 650..800, so the result is true, while 1920x1080 gives
        // false. Any exception or missing value also gives false.
        if (mCamera == null) return false;
        
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params == null) return false;
            
            Camera.Size currentSize = params.getPreviewSize();
            if (currentSize == null) return false;
            
            // 检查当前分辨率是否是720P级别
            int longEdge = Math.max(currentSize.width, currentSize.height);
            int shortEdge = Math.min(currentSize.width, currentSize.height);
            
            // 判断是否是720P或更接近的分辨率
            boolean is720PLevel = (longEdge >= 1200 && longEdge <= 1600) && shortEdge >= 650 && shortEdge <= 800;
            
            android.util.Log.i("PERF_RESOLUTION", "当前分辨率检测: " + currentSize.width + "x" + currentSize.height + 
                             ", 长边: " + longEdge + ", 短边: " + shortEdge + ", 是否720P级别: " + is720PLevel);
            
            return is720PLevel;
        } catch (Exception e) {
            android.util.Log.w("GPUPixelSourceCamera", "检查当前分辨率失败: " + e.getMessage());
            return false;
        }
    }

    public GPUPixelSourceCamera(Context context) {
        // Passing -1 makes the other constructor pick the first front-facing camera.
        this(context, -1);
    }

    public GPUPixelSourceCamera(Context context, int cameraId) {

        mContext = context;
        cameraSelf = this;
        // If the base already holds a native id, the constructor returns here. It then skips both
        // native creation and camera selection, which leaves mCurrentCameraId at 0.
        if (mNativeClassID != 0) {
            return;
        }
        // The native object is created later on the draw thread. Until that runnable runs,
        // mNativeClassID stays 0 and code that checks it skips native work.
        GPUPixel.getInstance().runOnDraw(new Runnable() {
            @Override
            public void run() {
                mNativeClassID = GPUPixel.nativeSourceCameraNew();
            }
        });
        // An explicit id is used only if it is in range. Otherwise the first front-facing camera
        // is taken, and if there is none the id stays 0.
        if (cameraId >= 0 && cameraId < Camera.getNumberOfCameras()) {
            mCurrentCameraId = cameraId;
            Log.d("GPUPixelSourceCamera", "使用指定摄像头ID: " + cameraId);
        } else {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCurrentCameraId = i;
                    break;
                }
            }
            Log.d("GPUPixelSourceCamera", "使用默认前置摄像头ID: " + mCurrentCameraId);
        }
        Log.d("GPUPixelSourceCamera", "最终使用摄像头ID: " + mCurrentCameraId);
        
        // 不在构造函数中初始化相机，改为手动调用
        android.util.Log.i("PERF_RESOLUTION", "构造函数完成，等待手动初始化相机");
    }

    /**
     * 手动初始化相机
     * 在设置低性能模式后调用此方法进行相机初始化
     */
    public void initializeCamera() {
        // Returns at once. The camera is opened and configured later on the camera thread, and
        // preview starts later still on the draw thread.
        android.util.Log.i("PERF_RESOLUTION", "手动初始化相机，摄像头ID: " + mCurrentCameraId + ", 低性能模式: " + lowPerformanceMode);
        setUpCamera(mCurrentCameraId);
    }

    /**
     * Stores the Java listener for onFaceLandmark and queues native registration. The queued call
     * reads mNativeClassID when it runs on the draw thread.
     */
    public void setLandmarkCallbck(GPUPixel.GPUPixelLandmarkCallback callback) {
        landmarkCallback = callback;
        GPUPixel.getInstance().runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUPixel.nativeSetLandmarkCallback(cameraSelf, mNativeClassID);
            }
        });
    }

    /**
     * A single static camera thread serves every instance, so setup and release jobs from all
     * callers run one at a time in the order they were posted.
     */
    private static volatile HandlerThread sCameraThread;
    private static volatile Handler sCameraHandler;
    private static final Object sCameraThreadLock = new Object();
    /**
     * Double-checked locking on volatile fields creates the thread and handler only once, even if
     * several threads call at the same moment.
     */
    private static Handler cameraHandler() {
        if (sCameraHandler == null) {
            synchronized (sCameraThreadLock) {
                if (sCameraHandler == null) {
                    sCameraThread = new HandlerThread("GPUPixel-Camera");
                    sCameraThread.start();
                    sCameraHandler = new Handler(sCameraThread.getLooper());
                }
            }
        }
        return sCameraHandler;
    }
    /**
     * Runs the job inline if no handler or looper is available. Otherwise the job runs later,
     * after any camera jobs already queued.
     */
    private static void postCameraJob(Runnable r) {
        Handler h = cameraHandler();
        if (h != null && h.getLooper() != null) {
            h.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Makes up to maxRetries + 1 attempts and returns the first non-null result. With 3 and 50
     * that is four attempts with at most three 50 ms pauses. Exceptions from getParameters are
     * ignored, an interrupt skips only that pause, and null is returned if every attempt fails.
     */
    private Camera.Parameters safeGetParametersWithRetry(Camera camera, int maxRetries, long backoffMs) {
        if (camera == null) return null;
        for (int i = 0; i <= maxRetries; i++) {
            try {
                try {
                    Camera.Parameters p = camera.getParameters();
                    if (p != null) {
                        return p;
                    }
                } catch (Throwable ignored) {
                    // 忽略底层偶发异常
                }
                if (i < maxRetries) {
                    Thread.sleep(backoffMs);
                }
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    /**
     * 设置强制预览尺寸（仅当设备支持时生效）
     */
    public void setForcedPreviewSize(int width, int height) {
        // A non-positive width or height clears the forced size. The new value applies only at the
        // next setup.
        if (width > 0 && height > 0) {
            this.forcedPreviewWidth = width;
            this.forcedPreviewHeight = height;
        } else {
             this.forcedPreviewWidth = null;
             this.forcedPreviewHeight = null;
        }
    }

    /**
     * 设置强制预览尺寸并立即重启相机以应用新分辨率
     */
    public void setForcedPreviewSizeAndRestart(final int width, final int height) {
        // The restart is asynchronous, so the method returns before the camera is reopened at the
        // new size.
        setForcedPreviewSize(width, height);
        android.util.Log.i("PERF_RESOLUTION", "setForcedPreviewSizeAndRestart设置强制分辨率并重启相机");
        setUpCamera(mCurrentCameraId);
    }
    
    /**
     * 取消强制预览尺寸并立即重启相机以应用新分辨率
     */
    public void clearForcedPreviewSizeAndRestart() {
        // The restart is asynchronous. The next setup falls back to low-performance or
        // screen-based selection.
        clearForcedPreviewSize();
        android.util.Log.i("PERF_RESOLUTION", "clearForcedPreviewSizeAndRestart清除强制分辨率并重启相机");
        setUpCamera(mCurrentCameraId);
    }

    // 适配器回调，供Java层使用
    public void onFaceLandmark(float[] points) {
        // Forwards landmark points on whichever thread calls this method. The points are dropped
        // when no callback is set.
        if (landmarkCallback != null) {
            landmarkCallback.onFaceLandmark(points);
        }
    }

    /**
     * Called on the camera callback thread. Conversion and upload are queued to the draw thread,
     * so the callback itself does little work.
     */
    @Override
    public void onPreviewFrame(final byte[] frameData, final Camera camera) {
        if (frameData == null) {
            return;
        }
        try {
            // 捕获帧时间戳
            final long capturedTs = System.nanoTime();
            // Uses the cached size when it is known. Otherwise it asks the camera once and caches
            // the answer, and an exception there drops the frame through the outer catch.
            int frameWidth = previewWidth;
            int frameHeight = previewHeight;
            if (frameWidth <= 0 || frameHeight <= 0) {
                Camera.Size sz = camera.getParameters().getPreviewSize();
                if (sz == null) return;
                frameWidth = sz.width;
                frameHeight = sz.height;
                previewWidth = frameWidth;
                previewHeight = frameHeight;
            }
            // 通知预览帧统计监听（用于UI层统计预览帧率）
            if (previewStatsListener != null) {
                // The listener sees every frame that gets this far, even if the native object does
                // not exist yet and the frame is never uploaded.
                try {
                    previewStatsListener.onPreviewFrameTick(frameWidth, frameHeight, capturedTs);
                } catch (Throwable ignored) {}
            }
            // Capacity is counted in pixels, so 1280x720 needs 921600 ints. A size change after a
            // restart triggers a new allocation.
            if (mRGBABuffer == null || mRGBABuffer.capacity() != frameWidth * frameHeight) {
                mRGBABuffer = IntBuffer.allocate(frameWidth * frameHeight);
            }

            // Final copies let the queued runnable use the size this frame was read with, even if
            // previewWidth changes before it runs.
            final int useWidth = frameWidth;
            final int useHeight = frameHeight;
            // The byte array goes back to the camera only after conversion on the draw thread. In
            // buffered mode the camera therefore cannot overwrite a frame that is still waiting to
            // be converted.
            GPUPixel.getInstance().runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (mNativeClassID != 0) {
                        GPUPixel.nativeYUVtoRBGA(frameData, useWidth, useHeight, mRGBABuffer.array());
                        GPUPixel.nativeSourceCameraSetFrame(mNativeClassID, useHeight, useWidth, mRGBABuffer.array(), mRotation);
                    }
                    // 还回缓冲（仅当使用带缓冲回调时有效，若无缓冲，多次addCallbackBuffer也无副作用）
                    try {
                        // Gives the buffer back to the camera's queue. If the camera has already
                        // been released, the RuntimeException is ignored.
                        camera.addCallbackBuffer(frameData);
                    } catch (RuntimeException ignored) {
                        // 相机可能已被释放
                    }
                }
            });

            // Called at once on the callback thread with the capture timestamp, before the queued
            // conversion and upload have run.
            proceed(true, true, capturedTs);
        } catch (Exception e) {
            // ignore
        }
    }

    // 使用带缓冲的预览回调以降低GC抖动
    private void setupPreviewCallbackWithBuffers(Camera camera) {
        // Sizes each buffer from the current preview size and format. For NV21, which uses 12 bits
        // per pixel, 1280x720 needs 1280*720*12/8 = 1382400 bytes. It must run after setParameters
        // so that it reads the chosen size.
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = params.getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            int bitsPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
            int bufferSize = (size.width * size.height * bitsPerPixel) / 8;

            camera.setPreviewCallbackWithBuffer(this);
            // 预分配3个缓冲用于流水线
            for (int i = 0; i < 3; i++) {
                // Queues three buffers so the camera can fill one while earlier frames wait to be
                // converted.
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
        } catch (Exception e) {
            // 回退到普通回调
            Log.w("GPUPixelSourceCamera", "带缓冲预览回调设置失败，回退普通回调: " + e.getMessage());
            try {
                // Fallback path: plain callbacks give each frame a fresh array. The later
                // addCallbackBuffer calls in onPreviewFrame then throw, and that exception is
                // ignored.
                camera.setPreviewCallback(this);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Restarts preview from a worker thread after a 200 ms pause. A missing camera or unreadable
     * parameters cause a full re-setup; otherwise the texture and callbacks are reattached on the
     * draw thread.
     */
    public void onResume() {
        try {
            // 重新启动预览
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                        if (mCamera == null) {
                            android.util.Log.i("PERF_RESOLUTION", "onResume中相机为空，重新初始化相机");
                            setUpCamera(mCurrentCameraId);
                            return;
                        }
                        try {
                            Camera.Parameters params = mCamera.getParameters();
                            if (params == null) {
                                Log.w("GPUPixelSourceCamera", "相机参数获取失败，重新初始化");
                                android.util.Log.i("PERF_RESOLUTION", "onResume中相机参数获取失败，重新初始化相机");
                                setUpCamera(mCurrentCameraId);
                                return;
                            }
                            GPUPixel.getInstance().runOnDraw(new Runnable() {
                                @Override
                                public void run() {
                                    // After onPause both mCamera and mSurfaceTexture are null, so
                                    // this branch only serves a camera whose preview was stopped
                                    // with pausePreview.
                                    if (mNativeClassID != 0 && mSurfaceTexture != null && mCamera != null) {
                                        try {
                                            mCamera.setPreviewTexture(mSurfaceTexture);
                                            // Adds three new callback buffers on each resume, on
                                            // top of any buffers the camera still holds.
                                            setupPreviewCallbackWithBuffers(mCamera);
                                            mCamera.startPreview();
                                        } catch (IOException e) {
                                            Log.e("GPUPixelSourceCamera", "重新启动预览失败: " + e.getMessage());
                                            android.util.Log.i("PERF_RESOLUTION", "onResume中重新启动预览失败，重新初始化相机");
                                            // A failed reattach falls back to a full reopen on the
                                            // camera thread.
                                            setUpCamera(mCurrentCameraId);
                                        }
                                    }
                                }
                            });
                            // Called after queuing the runnable, the same pattern setup follows.
                            GPUPixel.getInstance().requestRender();
                        } catch (Exception e) {
                            Log.e("GPUPixelSourceCamera", "重新启动预览异常: " + e.getMessage());
                            android.util.Log.i("PERF_RESOLUTION", "onResume中重新启动预览异常，重新初始化相机");
                            setUpCamera(mCurrentCameraId);
                        }
                    } catch (InterruptedException e) {
                        Log.e("GPUPixelSourceCamera", "onResume线程被中断: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e("GPUPixelSourceCamera", "onResume失败: " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("GPUPixelSourceCamera", "onResume启动线程失败: " + e.getMessage());
        }
    }

    public void onPause() {
        // Fully releases the camera on the camera thread. onResume then sees a null camera and
        // sets it up again.
        releaseCamera();
    }

    /**
     * 暂停相机预览但保留相机实例
     */
    public void pausePreview() {
        // Stops frames but keeps the camera and its parameters. onResume can restart preview
        // without reopening the camera.
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                Log.i("GPUPixelSourceCamera", "相机预览已暂停");
            }
        } catch (Exception e) {
            Log.e("GPUPixelSourceCamera", "暂停相机预览失败: " + e.getMessage());
        }
    }

    /**
     * 可配置的暂停方法
     * @param releaseCamera 是否释放相机资源（true=完整暂停，false=仅暂停预览）
     */
    public void onPause(boolean releaseCamera) {
        // true gives the same path as onPause(); false only stops preview.
        if (releaseCamera) {
            releaseCamera();
        } else {
            pausePreview();
        }
    }

    /**
     * With two or more cameras, this picks the first camera facing the other way. If no such
     * camera exists, the id is unchanged and the same camera is reopened.
     */
    public void switchCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras < 2) {
            return; // 没有其他摄像头可以切换
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        boolean isCurrentFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo getCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, getCameraInfo);
            if (isCurrentFront) {
                if (getCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCurrentCameraId = i;
                    break;
                }
            } else {
                if (getCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCurrentCameraId = i;
                    break;
                }
            }
        }
        android.util.Log.i("PERF_RESOLUTION", "switchCamera切换摄像头，重新初始化相机");
        setUpCamera(mCurrentCameraId);
    }
    
    public void setCameraId(int cameraId) {
        // Only records the id, and out-of-range ids are ignored. It takes effect at the next
        // setup.
        if (cameraId >= 0 && cameraId < Camera.getNumberOfCameras()) {
            mCurrentCameraId = cameraId;
        }
    }

    /**
     * Every open goes through the camera thread, so it cannot overlap a release or another open.
     * Each request allows three retries when open returns null.
     */
    private void setUpCamera(final int id) {
        postCameraJob(new Runnable() {
            @Override
            public void run() {
                setUpCameraWithRetry(id, 3);
            }
        });
    }
    
    /**
     * Releases any open camera, opens the requested one, and sets the display orientation on this
     * thread. Texture creation, parameters and preview start are left to the draw thread.
     */
    private void setUpCameraWithRetry(final int id, int retryCount) {
        try {
            // Waits 150 ms after a release before reopening the device.
            if (mCamera != null) {
                releaseCameraInternal();
                Thread.sleep(150);
            }

            // Clears the cached size so frames from the new session are not read with the old
            // dimensions.
            previewWidth = -1;
            previewHeight = -1;
            // 再次 open + configure
            
            if (id < 0 || id >= Camera.getNumberOfCameras()) {
                Log.e("GPUPixelSourceCamera", "无效的相机ID: " + id);
                return;
            }
            // An exception thrown by open goes to the outer catch and is not retried. Only a null
            // result is retried, after 200 ms, so three retries give up to four attempts.
            mCamera = Camera.open(id);
            
            if (mCamera == null) {
                Log.e("GPUPixelSourceCamera", "无法打开相机: " + id);
                if (retryCount > 0) {
                    Log.w("GPUPixelSourceCamera", "重试打开相机，剩余次数: " + (retryCount - 1));
                    android.util.Log.i("PERF_RESOLUTION", "setUpCameraWithRetry重试打开相机");
                    Thread.sleep(200);
                    setUpCameraWithRetry(id, retryCount - 1);
                }
                return;
            }
            Thread.sleep(100);
            int rotationDegrees = 0;
            // Turns the display's Surface rotation constant into degrees for the orientation
            // formulas below.
            int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0: rotationDegrees = 0; break;
                case Surface.ROTATION_90: rotationDegrees = 90; break;
                case Surface.ROTATION_180: rotationDegrees = 180; break;
                case Surface.ROTATION_270: rotationDegrees = 270; break;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Orientation is read from mCurrentCameraId, not from id.
            Camera.getCameraInfo(mCurrentCameraId, info);
            
            int degrees = 0;
            // Front: (orientation + rotation) % 360, so 270 + 90 gives 0. Back: (orientation -
            // rotation + 360) % 360, so 90 with rotation 0 gives 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // 前置摄像头
                degrees = (info.orientation + rotationDegrees) % 360;
                // Value handed to nativeSourceCameraSetFrame with every front-camera frame.
                mRotation = 0;
            } else {
                // 后置摄像头
                degrees = (info.orientation - rotationDegrees + 360) % 360;
                // Value handed to nativeSourceCameraSetFrame with every back-camera frame.
                mRotation = 7;
            }
            Log.d("zfy", "camera rotation = " + degrees);
            mCamera.setDisplayOrientation(degrees);

            // The SurfaceTexture is built on a texture from glGenTextures, so this step must run
            // where the GPUPixel GL context is current.
            GPUPixel.getInstance().runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (mNativeClassID != 0) {
                        // GL线程再次检查相机有效性，避免线程交错导致的空指针
                        if (mCamera == null) {
                            Log.w("GPUPixelSourceCamera", "GL线程启动时相机为空，跳过本次预览启动");
                            return;
                        }
                        // Releases the texture from the previous setup before making a new one, so
                        // repeated setups do not keep old GL textures.
                        if (mOwnedSurfaceTexture != null) {
                            mOwnedSurfaceTexture.release();
                            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                            mOwnedSurfaceTexture = null;
                        }
                        int[] textures = new int[1];
                        GLES20.glGenTextures(1, textures, 0);
                        mSurfaceTexture = new SurfaceTexture(textures[0]);
                        mOwnedSurfaceTexture = mSurfaceTexture;
                        mTextureId = textures[0];
                        try {
                            // If the parameters cannot be read, the camera starts preview with the
                            // device's current parameters.
                            Camera.Parameters parameters = safeGetParametersWithRetry(mCamera, 3, 50);
                            if (parameters != null) {
                                try {
                                    // 连续对焦
                                    List<String> focusModes = parameters.getSupportedFocusModes();
                                    // Continuous-picture focus is set only when the device lists
                                    // it as supported.
                                    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    }

                                    // 选择最优预览分辨率
                                    List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                                    if (previewSizes != null && !previewSizes.isEmpty()) {
                                        // 先做上限限幅，过滤掉超过上限的尺寸
                                        List<Camera.Size> capped = filterSizesByMaxCap(previewSizes);
                                        // Every later selection step works on the capped list, so
                                        // forced and screen-based choices both stay within
                                        // 1920x1080 when possible.
                                        List<Camera.Size> baseList = capped;

                                        Camera.Size chosen = null;

                                        // 1) 强制尺寸（尽力而为，不保证设备一定支持）
                                        if (forcedPreviewWidth != null && forcedPreviewHeight != null) {
                                            // An exact match in either orientation wins. If there
                                            // is none, the size with the nearest squared distance
                                            // is used, so a forced size almost always produces a
                                            // choice.
                                            chosen = findExactPreviewSize(baseList, forcedPreviewWidth, forcedPreviewHeight);
                                            if (chosen != null) {
                                                Log.i("camera", "使用强制预览尺寸: " + chosen.width + "x" + chosen.height);
                                            } else {
                                                // 若设备不支持精确尺寸，尝试最接近
                                                chosen = getClosestPreviewSize(baseList, forcedPreviewWidth, forcedPreviewHeight);
                                                if (chosen != null) {
                                                    Log.w("camera", "未找到完全匹配的强制预览尺寸，使用最接近的: " + chosen.width + "x" + chosen.height);
                                                }
                                            }
                                        }

                                        // 2) 按屏幕尺寸选择
                                        if (chosen == null) {
                                            // Screen-based choice runs when nothing is forced.
                                            // getOptimalPreviewSize returns null only for an empty
                                            // list, and that case is excluded above.
                                            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                                            int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                                            chosen = getOptimalPreviewSize(baseList, screenWidth, screenHeight);
                                        }

                                        if (chosen != null) {
                                            parameters.setPreviewSize(chosen.width, chosen.height);
                                            Log.i("camera", "preview size -> " + chosen.width + "x" + chosen.height);
                                        }
                                    }

                                    // 设置预览帧率区间
                                    try {
                                        // A frame-rate range takes priority. The older fixed-rate
                                        // call is used only when no range could be scored.
                                        int[] bestFpsRange = chooseBestPreviewFpsRange(parameters);
                                        if (bestFpsRange != null) {
                                            parameters.setPreviewFpsRange(bestFpsRange[0], bestFpsRange[1]);
                                            Log.i("camera", "preview fps range -> [" + bestFpsRange[0] + ", " + bestFpsRange[1] + "]");
                                        } else {
                                            // 回退到固定帧率选择（最接近30fps）
                                            Integer best = chooseBestFixedPreviewFps(parameters);
                                            if (best != null) {
                                                parameters.setPreviewFrameRate(best);
                                                Log.i("camera", "preview frame rate -> " + best);
                                            }
                                        }
                                    } catch (Throwable t) {
                                        Log.w("GPUPixelSourceCamera", "设置FPS范围失败: " + t.getMessage());
                                    }

                                    // 统一设置预览格式，避免跨机型不一致
                                    parameters.setPreviewFormat(ImageFormat.NV21);
                                    
                                    // The buffer size in setupPreviewCallbackWithBuffers is
                                    // computed from this format, since it is read back from the
                                    // applied parameters.
                                    if (mCamera != null) {
                                        mCamera.setParameters(parameters);
                                    }
                                } catch (Exception e) {
                                    Log.e("GPUPixelSourceCamera", "延迟设置相机参数失败: " + e.getMessage());
                                }
                            }
                            
                            // Preview starts after setParameters, so the buffered callback is
                            // sized from the chosen resolution.
                            if (mCamera != null) {
                                mCamera.setPreviewTexture(mSurfaceTexture);
                                setupPreviewCallbackWithBuffers(mCamera);
                                mCamera.startPreview();
                            }
                        } catch (IOException e) {
                            // A failed setPreviewTexture is only printed. The camera stays open
                            // without a running preview until the next setup or release.
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Called after queuing the draw-thread runnable.
            GPUPixel.getInstance().requestRender();
        } catch (Exception e) {
            // 记录并释放相机
            Log.e("GPUPixelSourceCamera", "设置相机失败: " + e.getMessage());
            // Any failure in open or orientation setup releases the camera at once, so mCamera is
            // never left holding a half-configured device.
            if (mCamera != null) {
                try { 
                    mCamera.release(); 
                } catch (Exception releaseException) {
                    Log.e("GPUPixelSourceCamera", "释放相机失败: " + releaseException.getMessage());
                }
                mCamera = null;
            }
        }
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        android.util.Log.i("PERF_RESOLUTION", "getOptimalPreviewSize调用: lowPerformanceMode=" + lowPerformanceMode + ", 屏幕尺寸=" + w + "x" + h);
        
        // 低性能：强制选择<=720P（短边)的分辨率
        if (lowPerformanceMode) {
            // In low-performance mode the 720/540/480 cascade is tried first. If it finds nothing,
            // selection continues with the normal rules.
            android.util.Log.i("PERF_RESOLUTION", "低性能模式，选择720P及以下级别分辨率");
            Camera.Size low = chooseLowPerfSize(sizes, w, h);
            if (low != null) {
                android.util.Log.i("PERF_RESOLUTION", "低性能模式选中的分辨率: " + low.width + "x" + low.height);
                return low;
            }
        }

        // The expected ratio is long over short. A 1080x2340 screen gives 2.167, with 1080 as its
        // short edge.
        final double expectedRatio = (double) Math.max(w, h) / Math.min(w, h);
        final int expectedShortEdge = Math.min(w, h);

        // 正常路径：优先选择“短边>720P”的分辨率（排除<=720P），同时限制面积
        final int maxArea = 2160000;
        // A candidate needs a short edge above 720 and an area from 1404000 to 2160000. 1920x1080
        // (2073600) and 1440x1080 (1555200) pass; 1280x960 (1228800) fails the area test.
        final int minShortEdgeFor720p = 720;
        final int minArea = 1404000;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            final int shortEdge = Math.min(size.width, size.height);
            if (shortEdge <= minShortEdgeFor720p) {
                continue; // 排除720p及以下
            }
            // 面积限制
            final int area = size.width * size.height;
            if (area > maxArea) {
                android.util.Log.i("PERF_RESOLUTION", "跳过超出面积上限的候选: " + size.width + "x" + size.height + ", area=" + area + " > " + maxArea);
                continue;
            }
            if (area < minArea) {
                android.util.Log.i("PERF_RESOLUTION", "跳过低于面积下限的候选: " + size.width + "x" + size.height + ", area=" + area + " < " + minArea);
                continue;
            }
            // The candidate ratio is width over height as the device lists it. A strict comparison
            // means the first size in list order wins a tie.
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - expectedRatio);
            if (diff < minDiff) {
                android.util.Log.i("PERF_RESOLUTION", "找到更接近屏幕比例的候选: " + size.width + "x" + size.height + ", ratio=" + String.format("%.3f", ratio) + ", ratioDiff=" + String.format("%.3f", diff));
                minDiff = diff;
                optimalSize = size;
            }
        }

        if (optimalSize != null) {
            android.util.Log.i("PERF_RESOLUTION", "优先在短边>720P中选中的分辨率: " + optimalSize.width + "x" + optimalSize.height);
            return optimalSize;
        }
        android.util.Log.i("PERF_RESOLUTION", "未在短边>720P中找到合适分辨率，改为在<=720P中查找");

        // 回退：先按短边级别查找，其次按高度贴近
        Camera.Size fallback = chooseLowPerfSize(sizes, w, h);
        // Without any qualifying size above 720, the low-performance cascade is reused as the
        // fallback.
        if (fallback != null) {
            android.util.Log.i("PERF_RESOLUTION", "在<=720P中选中的分辨率: " + fallback.width + "x" + fallback.height);
            return fallback;
        }
        android.util.Log.w("PERF_RESOLUTION", "chooseLowPerfSize未找到，回退到非严格比例匹配逻辑");
        optimalSize = null;
        minDiff = Double.MAX_VALUE;
        // Last resort: the size whose height is closest to the screen's short edge, with the first
        // one winning a tie.
        int targetHeight = expectedShortEdge;
        for (Camera.Size size : sizes) {
            double diff = Math.abs(size.height - targetHeight);
            if (diff < minDiff) {
                minDiff = diff;
                optimalSize = size;
            }
        }
        if (optimalSize != null) {
            android.util.Log.i("PERF_RESOLUTION", "回退逻辑选中的分辨率: " + optimalSize.width + "x" + optimalSize.height);
        }
        return optimalSize;
    }

    /**
     * Keeps sizes within the long- and short-edge caps, so 1920x1080 stays and 2560x1440 is
     * dropped. If nothing fits, the original list is returned unchanged.
     */
    private List<Camera.Size> filterSizesByMaxCap(List<Camera.Size> sizes) {
        List<Camera.Size> out = new ArrayList<>();
        if (sizes == null) return out;
        for (Camera.Size s : sizes) {
            int longEdge = Math.max(s.width, s.height);
            int shortEdge = Math.min(s.width, s.height);
            if (longEdge <= MAX_PREVIEW_LONG_EDGE && shortEdge <= MAX_PREVIEW_SHORT_EDGE) {
                out.add(s);
            }
        }
        return out.isEmpty() ? sizes : out;
    }

    /**
     * Each level carries the short-edge pixel count that chooseResolutionByLevel passes on.
     */
    private enum ResolutionLevel {
        SHORT_720(720),
        SHORT_540(540),
        SHORT_480(480),
        SHORT_360(360),
        SHORT_240(240);
        final int shortEdge;
        ResolutionLevel(int shortEdge) { this.shortEdge = shortEdge; }
    }

    /**
     * 根据短边与宽高比从候选分辨率中选择最匹配的项；若无精确短边，则向下寻找短边更小的最接近项。
     */
    private Camera.Size chooseResolutionByShortEdgeAndAspect(List<Camera.Size> sizes, int screenWidth, int screenHeight, int targetShortEdge) {
        // Returns null only for a null or empty list, or when no size has a short edge at or below
        // the target.
        if (sizes == null || sizes.isEmpty()) return null;
        double expectedRatio = (double) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
        // 短边==720时，优先在面积达到门槛的候选中选择
        if (targetShortEdge == 720) {
            // 907200 equals 720*1260, so 1280x720 (921600) qualifies but 1080x720 (777600) and
            // 960x720 do not. Among qualifying sizes the closest ratio wins, and a ratio within
            // 1e-6 goes to the shorter long edge.
            final int minAreaForShort720 = 907200;
            Camera.Size shortBest = null;
            double shortBestDiff = Double.MAX_VALUE;
            int shortBestLong = Integer.MAX_VALUE;
            for (Camera.Size s : sizes) {
                int w = s.width, h = s.height;
                int longEdge = Math.max(w, h);
                int shortEdge = Math.min(w, h);
                if (shortEdge != 720) continue;
                int area = w * h;
                if (area < minAreaForShort720) continue;
                double ratio = (double) longEdge / shortEdge;
                double d = Math.abs(ratio - expectedRatio);
                // 比例最贴近优先；比例相同则长边更短者优先
                if (d < shortBestDiff || (Math.abs(d - shortBestDiff) < 1e-6 && longEdge < shortBestLong)) {
                    shortBest = s;
                    shortBestDiff = d;
                    shortBestLong = longEdge;
                }
            }
            if (shortBest != null) {
                android.util.Log.i("PERF_RESOLUTION", "短边720优先面积>=720x1280命中，选中分辨率: " + shortBest.width + "x" + shortBest.height);
                return shortBest;
            }
            // 若无满足面积门槛的候选，则继续后续常规匹配逻辑
        }
        // 先尝试精确短边匹配
        Camera.Size exact = null;
        // This pass ignores area: every size whose short edge equals the target competes on ratio,
        // with the same tie rule.
        double bestDiff = Double.MAX_VALUE;
        int bestLong = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int w = s.width, h = s.height;
            int shortEdge = Math.min(w, h);
            if (shortEdge != targetShortEdge) continue;
            int longEdge = Math.max(w, h);
            double ratio = (double) longEdge / shortEdge;
            double d = Math.abs(ratio - expectedRatio);
            if (d < bestDiff || (Math.abs(d - bestDiff) < 1e-6 && longEdge < bestLong)) {
                exact = s;
                bestDiff = d;
                bestLong = longEdge;
            }
        }
        if (exact != null) {
            android.util.Log.i("PERF_RESOLUTION", "按短边" + targetShortEdge + "精确匹配，选中分辨率: " + exact.width + "x" + exact.height);
            return exact;
        }
        // 没有精确短边，寻找“短边更小”的最接近项（选择可用的最大短边，其次比例最贴近）
        int fallbackShort = -1;
        // Finds the largest short edge below the target. With target 720 and short edges 480 and
        // 600 on offer, 600 is used.
        for (Camera.Size s : sizes) {
            int shortEdge = Math.min(s.width, s.height);
            if (shortEdge < targetShortEdge && shortEdge > fallbackShort) {
                fallbackShort = shortEdge;
            }
        }
        if (fallbackShort <= 0) {
            android.util.Log.i("PERF_RESOLUTION", "按短边" + targetShortEdge + "未找到可降级的候选（短边<=目标）");
            return null;
        }
        Camera.Size fallback = null;
        bestDiff = Double.MAX_VALUE;
        bestLong = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int w = s.width, h = s.height;
            int shortEdge = Math.min(w, h);
            if (shortEdge != fallbackShort) continue;
            int longEdge = Math.max(w, h);
            double ratio = (double) longEdge / shortEdge;
            double d = Math.abs(ratio - expectedRatio);
            if (d < bestDiff || (Math.abs(d - bestDiff) < 1e-6 && longEdge < bestLong)) {
                fallback = s;
                bestDiff = d;
                bestLong = longEdge;
            }
        }
        if (fallback != null) {
            android.util.Log.i("PERF_RESOLUTION", "按短边" + targetShortEdge + "降级到短边=" + fallbackShort + "，选中分辨率: " + fallback.width + "x" + fallback.height);
        } else {
            android.util.Log.i("PERF_RESOLUTION", "按短边" + targetShortEdge + "降级后未匹配到分辨率");
        }
        return fallback;
    }

    private Camera.Size chooseResolutionByLevel(List<Camera.Size> sizes, int screenWidth, int screenHeight, ResolutionLevel level) {
        // A null level gives null. Otherwise the level's short edge drives the normal short-edge
        // search.
        if (level == null) return null;
        return chooseResolutionByShortEdgeAndAspect(sizes, screenWidth, screenHeight, level.shortEdge);
    }

    /**
     * 低性能优先的分辨率选择（720P）：按级联720->540->480
     */
    private Camera.Size chooseLowPerfSize(List<Camera.Size> sizes, int w, int h) {
        // Tries the short edges 720, 540 and 480 in order, and the first non-null choice is
        // returned. Each level can already drop to a smaller short edge on its own.
        if (sizes == null || sizes.isEmpty()) return null;
        int[] levels = new int[]{720, 540, 480};
        for (int shortEdge : levels) {
            android.util.Log.i("PERF_RESOLUTION", "chooseLowPerfSize尝试短边级别: " + shortEdge);
            Camera.Size chosen = chooseResolutionByShortEdgeAndAspect(sizes, w, h, shortEdge);
            if (chosen != null) {
                android.util.Log.i("PERF_RESOLUTION", "chooseLowPerfSize最终选择: " + chosen.width + "x" + chosen.height + "（短边=" + shortEdge + "）");
                return chosen;
            }
        }
        android.util.Log.w("PERF_RESOLUTION", "chooseLowPerfSize未找到任何短边级别匹配的分辨率");
        return null;
    }

    /**
     * Lower score wins. [30000,30000] scores 0, [15000,30000] scores 0.05, and [7000,30000] scores
     * 8000/30000*0.3 + 23000/30000*0.1, about 0.157. Any exception gives null, which sends the
     * caller to fixed-rate selection.
     */
    private int[] chooseBestPreviewFpsRange(Camera.Parameters params) {
        try {
            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            if (ranges == null || ranges.isEmpty()) return null;
            int[] best = null;
            double bestScore = Double.MAX_VALUE;
            for (int[] r : ranges) {
                int min = r[0];
                int max = r[1];
                // 以30fps为目标（Camera API单位为fps*1000，30fps = 30000）
                double score = Math.abs(max - 30000) / 30000.0
                        + Math.max(0, 15000 - min) / 30000.0 * 0.3
                        + (max - min) / 30000.0 * 0.1;
                if (score < bestScore) {
                    bestScore = score;
                    best = r;
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    private Integer chooseBestFixedPreviewFps(Camera.Parameters params) {
        // Picks the listed rate closest to 30. The first one wins a tie, and an empty list or any
        // exception gives null.
        try {
            List<Integer> fpsList = params.getSupportedPreviewFrameRates();
            if (fpsList == null || fpsList.isEmpty()) return null;
            // 选择最接近30fps的帧率
            Integer best = null;
            int target = 30;
            int bestDiff = Integer.MAX_VALUE;
            for (Integer fps : fpsList) {
                int diff = Math.abs(fps - target);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = fps;
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    private Camera.Size findExactPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Matches the target in either orientation, so 720x1280 also finds 1280x720. The first
        // match in list order is returned.
        if (sizes == null || sizes.isEmpty()) return null;
        for (Camera.Size s : sizes) {
            if ((s.width == width && s.height == height) || (s.width == height && s.height == width)) {
                return s;
            }
        }
        return null;
    }

    private Camera.Size getClosestPreviewSize(List<Camera.Size> sizes, int targetW, int targetH) {
        // Scores each size by squared distance to the target in both orientations and keeps the
        // smaller. Against 1280x720, 1920x1080 scores 640²+360² = 539200. long arithmetic keeps
        // large squares from overflowing.
        if (sizes == null || sizes.isEmpty()) return null;
        long bestScore = Long.MAX_VALUE;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            long dw1 = (long) s.width - targetW;
            long dh1 = (long) s.height - targetH;
            long dw2 = (long) s.width - targetH;
            long dh2 = (long) s.height - targetW;
            long d1 = dw1 * dw1 + dh1 * dh1;
            long d2 = dw2 * dw2 + dh2 * dh2;
            long score = Math.min(d1, d2);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    public void setPreviewHolder(SurfaceHolder holder) {
        // Runs on the caller's thread against mCamera directly. startPreview is called even when
        // setPreviewDisplay has failed.
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    private void releaseCamera() {
        // Queued on the camera thread so that a release cannot overlap an open already in
        // progress.
        postCameraJob(new Runnable() {
            @Override
            public void run() {
                releaseCameraInternal();
            }
        });
    }

    private void releaseCameraInternal() {
        try {
            // 先释放SurfaceTexture关联
            mSurfaceTexture = null;
            // Only the preview texture reference is dropped here. mOwnedSurfaceTexture and its GL
            // texture survive until the next setup on the draw thread.
            if (mCamera != null) {
                try {
                    // Clears the frame callback before release so no further frames arrive for a
                    // released camera.
                    mCamera.setPreviewCallback(null);
                } catch (Exception e) {
                    Log.e("GPUPixelSourceCamera", "清除预览回调失败: " + e.getMessage());
                }
                try {
                    mCamera.release();
                } catch (Exception e) {
                    Log.e("GPUPixelSourceCamera", "释放相机失败: " + e.getMessage());
                }
                mCamera = null;
            }
        } catch (Exception e) {
            Log.e("GPUPixelSourceCamera", "releaseCamera异常: " + e.getMessage());
            mCamera = null;
        }
    }

    public void destroy() {
        // By default destruction is queued on the draw thread.
        destroy(true);
    }

    public void destroy(boolean onDrawThread) {
        // A zero id makes a repeat call a no-op once the first destroy has run.
        if (mNativeClassID == 0) return;
        if (onDrawThread) {
            GPUPixel.getInstance().runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (mNativeClassID != 0) {
                        GPUPixel.nativeSourceCameraDestroy(mNativeClassID);
                        mNativeClassID = 0;
                    }
                }
            });
        } else {
            // Calls the native destroy on the calling thread and clears the id right away.
            GPUPixel.nativeSourceCameraDestroy(mNativeClassID);
            mNativeClassID = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mNativeClassID != 0) {
                if (GPUPixel.getInstance().getGLSurfaceView() != null) {
                    GPUPixel.getInstance().runOnDraw(new Runnable() {
                        @Override
                        public void run() {
                            GPUPixel.nativeSourceCameraFinalize(mNativeClassID);
                            mNativeClassID = 0;
                        }
                    });
                    GPUPixel.getInstance().requestRender();
                } else {
                    GPUPixel.nativeSourceCameraFinalize(mNativeClassID);
                    mNativeClassID = 0;
                }
            }
        } finally {
            super.finalize();
        }
    }

    public void SetSourceRawInput(GPUPixelSourceRawInput input) {
        // Only stores the reference.
        SourceRawDataInput = input;
    }

    /**
     * 取消强制预览尺寸
     */
    public void clearForcedPreviewSize() {
        // Changes nothing until the next setup, which then falls back to low-performance or
        // screen-based selection.
        forcedPreviewWidth = null;
        forcedPreviewHeight = null;
    }
    
    /**
     * 获取当前低性能模式状态
     */
    public boolean isLowPerformanceMode() {
        // Reports the flag, not the resolution in use, which reflects the flag as it stood at the
        // last setup.
        return lowPerformanceMode;
    }

    /**
     * 设置预览帧监听
     */
    public void setPreviewStatsListener(PreviewStatsListener l) {
        // Holds a single listener, and passing null removes it. The field is read on the preview
        // callback thread without locking.
        this.previewStatsListener = l;
    }
}
