/*
 * Runs a camera recording screen. It builds a GPUPixel camera source, chains lipstick,
 * face-reshape, blusher and beauty filters into a GPUPixelView, and passes beauty-filter frames to
 * a NewVideoRecord encoder once recording starts. An FpsDetector receives every preview frame tick
 * and can switch the camera into low-performance mode. Its fast-monitoring result reveals the
 * preview and gates startRecord. Recorder progress reaches the UI as RECORD_* values in
 * recorderState, and the output path goes into the shared fileOutputPath, which
 * isolateRecordedVideo later copies to a fixed file. Network steps post results into StateFlows
 * through RecordRepository. openCameraPreview must run before startRecord, stopRecorder or
 * switchCamera, because those use lateinit fields without checking them.
 */
package com.lorbezo.ai.ui.record

import android.app.Application
import android.content.Context
import android.view.Choreographer
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.WavBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.bean.WavUrlSubmitBean
import com.lorbezo.ai.inf.RecordingCallback
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.FilterStyle
import com.lorbezo.ai.util.FpsDetector
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.NewVideoRecord
import com.evnenex.gpupixel.GPUPixelSourceCamera
import com.evnenex.gpupixel.GPUPixelView
import com.evnenex.gpupixel.filter.BeautyFaceFilter
import com.evnenex.gpupixel.filter.BlusherFilter
import com.evnenex.gpupixel.filter.FaceReshapeFilter
import com.evnenex.gpupixel.filter.LipstickFilter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RecordViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Lives in the companion, so every instance shares it. It is written by
         * onRecordingStopped, by the delayed read after recording starts, and by
         * isolateRecordedVideo, and resetRecorder clears it.
         */
        var fileOutputPath = ""
        private const val LOG_TAG = "RecordViewModel"
        private const val TAG_PERF = "PERF_RESOLUTION"
        private const val RECORD_DIR_NAME = "record_dir"
        private const val SOURCE_RECORD_PREFIX = "GPUPixel_"

        /**
         * Builds filesDir/record_dir/GPUPixel_<userId>_<scriptId>.mp4 and does not create the
         * directory. For example, user id 7 and script 12 give record_dir/GPUPixel_7_12.mp4.
         */
        fun sourceRecordFile(filesDir: File, scriptId: Int): File {
            val directory = File(filesDir, RECORD_DIR_NAME)
            val userId = MMKVUtils.getInt("user_id")
            return File(directory, "${SOURCE_RECORD_PREFIX}${userId}_${scriptId}.mp4")
        }

        /**
         * Values held by recorderState: RECORD_NORMAL is the initial value, and the recorder
         * callback moves it to the other three.
         */
        const val RECORD_NORMAL = 0//正常
        const val RECORDING = 1//录制中
        const val RECORD_OVER = 2//录制完毕
        const val RECORD_ERROR = 3//录制失败

    }

    /**
     * The four filters are created again on every openCameraPreview call, so setFilterStyle checks
     * isInitialized before touching each one.
     */
    private lateinit var beautyFaceFilter: BeautyFaceFilter
    private lateinit var faceReshapeFilter: FaceReshapeFilter
    private lateinit var lipstickFilter: LipstickFilter
    private lateinit var blusherFilter: BlusherFilter
    private lateinit var sourceCamera: GPUPixelSourceCamera
    @Volatile
    private var previewWidth: Int = 0
    @Volatile
    private var previewHeight: Int = 0
    /**
     * Created lazily in one of three places: the first preview tick, prepareRecorder, or the first
     * filtered frame after startRecord. resetRecorder replaces it with a fresh instance.
     */
    @Volatile
    lateinit var videoRecorderHelper: NewVideoRecord
    // BeautyFaceFilter回调计数和最后帧尺寸
    private var frameCallbackCount = 0
    /**
     * Size of the last frame from the beauty filter. When startRecord creates a recorder, this
     * size is preferred over the preview size.
     */
    private var lastFrameWidth = 0
    private var lastFrameHeight = 0

    /**
     * Set once startRecording has been called on the first frame after startRecord. While set,
     * prepareRecorder returns early and later frames cannot start a second recording. Only
     * resetRecorder clears it.
     */
    private var isRecorderHelperInited = false

    /**
     * Each callback hops into viewModelScope, which runs on the main thread, before assigning
     * recorderState.value, because LiveData.setValue must run on the main thread.
     */
    private val callback = object : RecordingCallback {
        override fun onRecordingStarted() {
            viewModelScope.launch {
                recorderState.value =RECORDING
            }
        }

        override fun onRecordingStopped(filePath: String) {
            // The path is stored synchronously, before RECORD_OVER is posted, so observers
            // reacting to RECORD_OVER read the final file.
            fileOutputPath = filePath ?: ""

            viewModelScope.launch {
                recorderState.value =RECORD_OVER
            }
        }

        override fun onError(message: String) {
            viewModelScope.launch {
                Toast.makeText(getApplication<Application>(), "出错啦$message", Toast.LENGTH_SHORT)
                    .show()
                recorderState.value = RECORD_ERROR
            }
        }
    }

    private val recordRepository = RecordRepository()
    val recorderState = MutableLiveData<Int>(RECORD_NORMAL)
    /**
     * The upload flows start as Loading. resetClipUploadPipeline returns them to Loading, so
     * collectors of a new clip do not see the previous clip's Success or Error.
     */
    val wavUploadFlow = MutableStateFlow<UiState<ResultBean<WavResponse>>>(UiState.Loading)
    val wavTaskFlow = MutableStateFlow<UiState<ResultBean<WavResponse>>>(UiState.Loading)
    //我的拍摄计划
    val recordPlanFlow =
        MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)
    val productUploadFlow = MutableStateFlow<UiState<ResultBean<IDBean>>>(UiState.Loading)

    val panelTextFlow = MutableStateFlow<String>("")

    // 录制标志位
    private var isInitSize = false
    /**
     * While true, every beauty-filter frame goes to startVideoEncode. It is set by the first frame
     * after startRecord and cleared by stopRecorder and resetRecorder.
     */
    private var isRecord = false // 标记是否开始录制
    
    // FPS检测器和低性能标志
    private val fpsDetector: FpsDetector = FpsDetector(application)
    private var isLowPerf: Boolean = false

    // 摄像头预览是否可见
    private val _cameraPreviewVisibleFlow = MutableStateFlow<Boolean?>(null)
    /**
     * A null value means the decision is still pending. It becomes true once fast monitoring
     * completes, or at once for confirmed low-performance devices. Nothing here sets it to false.
     */
    val cameraPreviewVisibleFlow: StateFlow<Boolean?> = _cameraPreviewVisibleFlow
    
    /**
     * 显示摄像头预览
     */
    fun showCameraPreview() {
        _cameraPreviewVisibleFlow.value = true
    }

    // Choreographer frame callback for countdown animation
    private var countdownFrameCallback: Choreographer.FrameCallback? = null

    /**
     * 打开摄像头预览
     * @param surfaceView GPUPixelView
     * @param context 上下文
     * @param cameraId 指定摄像头ID (null表示使用默认摄像头)
     */
    fun openCameraPreview(surfaceView: GPUPixelView, context: Context, cameraId: Int? = null) {
        // The order of steps matters: reset the detector, create the filters and camera, apply
        // low-performance mode, install the detector callback, start monitoring, call
        // initializeCamera, then attach the listeners and build the filter chain.
        LogUtil.i(TAG_PERF, "openCameraPreview方法被调用 - 指定摄像头ID: $cameraId")
        
        // 初始化FPS检测器 (重置所有状态)
        fpsDetector.reset()
        LogUtil.i(LOG_TAG, "openCameraPreview - 指定摄像头ID: $cameraId")
        
        beautyFaceFilter = BeautyFaceFilter()
        faceReshapeFilter = FaceReshapeFilter()
        lipstickFilter = LipstickFilter()
        blusherFilter = BlusherFilter()
        
        // 创建摄像头 - 支持指定摄像头ID
        sourceCamera = if (cameraId != null && cameraId >= 0) {
            // Only a non-negative id selects a specific camera; null or a negative id such as -1
            // takes the default-constructor branch.
            LogUtil.i(LOG_TAG, "使用指定摄像头ID创建相机: $cameraId")
            GPUPixelSourceCamera(context, cameraId)
        } else {
            LogUtil.i(LOG_TAG, "使用默认摄像头创建相机")
            GPUPixelSourceCamera(context)
        }
        
        // ⚠️ 检测设备性能等级并优化分辨率 - 在initializeCamera()之前
        isLowPerf = fpsDetector.isLowPerformanceConfirmed()
        // A confirmed low-performance result is applied to the camera before initializeCamera
        // runs. The detector is told it is now measuring under mitigation, so its later readings
        // reflect the reduced mode.
        if (isLowPerf) {
            LogUtil.i(TAG_PERF, "检测到设备为已确认低性能设备，启用低性能模式，目标分辨率720P级别")
            // 立即应用低性能模式到GPUPixel相机
            sourceCamera.setLowPerformanceMode(true, false)
            fpsDetector.setMeasuringUnderMitigation(true) // 标记处于降级状态
        } else {
            LogUtil.i(TAG_PERF, "设备性能正常或未检测，使用默认分辨率选择策略")
        }
        
        // 设置FPS检测回调 - 处理低性能设备预热中的降级
        fpsDetector.setCallback(object : FpsDetector.Callback {
            override fun onUpdate(fps: Double, status: String, previewSize: Pair<Int, Int>) {
                // 不在preview阶段修改调试文本，记录与监控阶段分离
            }
            
                        // Runtime downgrade during warm-up. Any exception from the camera is
                        // swallowed, so the detector is still told that mitigation is active.
                        override fun onLowPerformanceDetected(avgFps: Double) {
                // ✅ 低性能设备预热中检测到FPS过低，立即执行GPUPixel相机降级
                try {
                    sourceCamera.setLowPerformanceMode(true, true)
                } catch (e: Exception) {
                    // 忽略异常
                }
                // 通知FpsDetector处于降级状态
                fpsDetector.notifyRuntimeLowPerformanceMitigation()
                LogUtil.i(TAG_PERF, "FPS低于26，立即降级分辨率到720P级别")
            }

            // This is what makes the preview visible on devices that are not confirmed slow.
            // startRecord also refuses to start until this phase has ended.
            override fun onFastMonitoringComplete() {
                // 快速监测完成，显示摄像头预览
                showCameraPreview()
            }
            
            override fun onPerformanceEvaluationComplete(avgFps: Double, isRecording: Boolean) {
                if (isRecording) {
                    LogUtil.i(TAG_PERF, "[Auto-Finalize] 录制阶段平均FPS: ${"%.1f".format(avgFps)} 已持久化，结束检测")
                } else {
                    // 预览阶段评估完成
                    LogUtil.i(TAG_PERF, "预览性能评估完成，平均FPS: ${"%.1f".format(avgFps)}")
                }
            }
            
            override fun onFpsCalculated(fps: Double, width: Int, height: Int) {
            }
        })
        
        // 启动预览阶段FPS检测
        val isExcellentDevice = !fpsDetector.isLowPerformanceConfirmed()
        // Confirmed slow devices skip waiting for fast monitoring, so they call showCameraPreview
        // immediately below.
        fpsDetector.startPreviewMonitoring(isExcellentDevice)
        
        // 已确认的低性能设备直接显示摄像头预览，不等待快速监测
        if (!isExcellentDevice) {
            showCameraPreview()
        }

        // 在设置所有参数后初始化摄像头
        sourceCamera.initializeCamera()

        // 设置预览统计监听器，接入统一FPS检测器
        sourceCamera.setPreviewStatsListener(object : GPUPixelSourceCamera.PreviewStatsListener {
            // Each tick feeds the detector with its timestamp and stores the latest preview size.
            // The first tick also creates the recorder with height and width swapped: a 1280x720
            // preview yields NewVideoRecord(720, 1280).
            override fun onPreviewFrameTick(width: Int, height: Int, tsNs: Long) {
                fpsDetector.addFrame(width, height, tsNs)
                previewWidth = width
                previewHeight = height
                if (!this@RecordViewModel::videoRecorderHelper.isInitialized) {
                    // 尚未创建录制器时按预览尺寸创建（宽高互换）
                    videoRecorderHelper =
                        NewVideoRecord(height, width,getApplication<Application>())
                }
            }
        })
        // Face landmarks go to the three face-aware filters only; the beauty filter does not
        // receive them.
        sourceCamera.setLandmarkCallbck { faceLandmarks ->
            faceReshapeFilter.setFaceLandmark(faceLandmarks)
            lipstickFilter.setFaceLandmark(faceLandmarks)
            blusherFilter.setFaceLandmark(faceLandmarks)
        }

        /*
        * 滤镜串联可达到滤镜叠加效果
        * sourceCamera ---> lipstickFilter ---> faceReshapeFilter ---> blusherFilter ---> beautyFaceFilter ---> GPUPixelView
        */
        val source = sourceCamera.addTarget(lipstickFilter)
        // Each addTarget result becomes the source of the next stage, so the beauty filter is last
        // before the view. Its frame callback therefore sees fully filtered frames.
        val s1=source.addTarget(faceReshapeFilter)
        val s2=s1.addTarget(blusherFilter)
        val s3=s2.addTarget(beautyFaceFilter)
        s3.addTarget(surfaceView)

    }

    /**
     * The position indexes filterList, so valid values are 0 to 7 (for example, 1 selects
     * NATURAL); other values throw from the list lookup. Filters not yet created are skipped, so a
     * call before openCameraPreview changes nothing.
     */
    fun setFilterStyle(position: Int) {
        // 获取当前选择的滤镜
        val filter = filterList[position]
        
        // 应用滤镜参数到美颜滤镜
        if (::beautyFaceFilter.isInitialized) {
            beautyFaceFilter.setSmoothLevel(filter.skinSmoothing)
        }
        
        if (::beautyFaceFilter.isInitialized) {
            beautyFaceFilter.setWhiteLevel(filter.whitening)
        }
        
        // 应用滤镜参数到瘦脸滤镜
        if (::faceReshapeFilter.isInitialized) {
            faceReshapeFilter.setThinLevel(filter.faceThinning)
        }
        
        if (::faceReshapeFilter.isInitialized) {
            faceReshapeFilter.setBigeyeLevel(filter.eyeEnlarging)
        }
        
        // 应用滤镜参数到口红滤镜
        if (::lipstickFilter.isInitialized) {
            lipstickFilter.setBlendLevel(filter.lipstick)
        }
        
        // 应用滤镜参数到腮红滤镜
        if (::blusherFilter.isInitialized) {
            blusherFilter.setBlendLevel(filter.blusher)
        }
    }

    /**
     * Index order defines what each position means in setFilterStyle; index 0 turns beauty off.
     */
    private val filterList = listOf(
        FilterStyle.NONE_FILTER,     // 美颜关闭
        FilterStyle.NATURAL,         // 自然美颜
        FilterStyle.VITALITY_LIGHT,  // 活力亮彩
        FilterStyle.CLEAR_NETWORK,   // 净透亮肤
        FilterStyle.MAKEUP_EFFECT,   // 裸妆效果
        FilterStyle.HEYDAY_BEAUTY,   // 峰境颜值
        FilterStyle.SOFT_BARE,       // 柔光素颜
        FilterStyle.LIGHT_SALT       // 轻盐磨皮
    )

    /**
     * 预启动录制器：提前创建并prepare
     */
    fun prepareRecorder() {
        // Creates the recorder early from the swapped preview size, falling back to 720 by 1280
        // when no frame has arrived. The size is then set again on the IO thread in case a frame
        // arrived meanwhile. Failures are only logged.
        if (isRecorderHelperInited) return
        
        if (!this::videoRecorderHelper.isInitialized) {
            videoRecorderHelper =
                NewVideoRecord((if (previewHeight > 0) previewHeight else 720), (if (previewWidth > 0) previewWidth else 1280),getApplication<Application>())
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val h = if (previewHeight > 0) previewHeight else 720
                val w = if (previewWidth > 0) previewWidth else 1280
                videoRecorderHelper.setWidthAndHeight(h, w)
                videoRecorderHelper.prepareForRecording()
                LogUtil.i(LOG_TAG, "录制器预启动完成: ${h}x${w}")
            } catch (e: Exception) {
                LogUtil.e(LOG_TAG, "录制器预启动失败: ${e.message}")
            }
        }
    }

    /**
     * Does nothing if no recorder was ever created. Errors from the recorder are logged, not
     * thrown.
     */
    fun abortPendingRecording() {
        if (!this::videoRecorderHelper.isInitialized) return
        try {
            videoRecorderHelper.abortPendingRecording()
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "释放预启动录制器失败: ${e.message}")
        }
    }

    /**
     * 开始录制
     */
    fun startRecord() {
        // 如果快速监测还在进行中，忽略本次录制请求
        if (fpsDetector.isFastMonitoringActive()) {
            // Returns without changing any state, so the caller gets no signal beyond this log.
            LogUtil.w(LOG_TAG, "快速性能监测未结束，忽略本次开始录制请求")
            return
        }
        
        // 开始录制阶段FPS检测
        fpsDetector.startRecordingMonitoring()
        
        // Recording is not started here. The callback installed on the last filter starts the
        // recorder on the next frame, then encodes every later frame while isRecord is true.
        // Calling this again replaces the callback.
        beautyFaceFilter.setFrameCallback { data, w, h, ts ->
            frameCallbackCount++
            lastFrameWidth = w
            lastFrameHeight = h
            
            if (isRecord) {
                videoRecorderHelper.startVideoEncode(data, w, h, ts)
            }else{
                // Once a recording has started and isRecord is false (after stopRecorder), frames
                // are dropped until resetRecorder clears the flag.
                if (isRecorderHelperInited) return@setFrameCallback
                    
                    // 只在第一次启动录制时创建videoRecorderHelper
                    if (!this::videoRecorderHelper.isInitialized) {
                        // 直接使用已知的BeautyFaceFilter尺寸，无需延时等待
                        val finalWidth = if (lastFrameWidth > 0 && lastFrameHeight > 0) lastFrameWidth else previewWidth
                        // lastFrameWidth and lastFrameHeight were just set from w and h, so the
                        // frame size wins whenever it is positive. Otherwise the preview size is
                        // used, and 720x1280 is the last fallback. Unlike the preview-tick path,
                        // this size is not swapped.
                        val finalHeight = if (lastFrameWidth > 0 && lastFrameHeight > 0) lastFrameHeight else previewHeight
                        
                        videoRecorderHelper = if (finalWidth > 0 && finalHeight > 0) {
                            NewVideoRecord(finalWidth, finalHeight,getApplication<Application>())
                        } else {
                            // 使用默认尺寸
                            NewVideoRecord(720, 1280,getApplication<Application>())
                        }
                    }
                    
                    // Aligns a recorder created earlier, possibly from the preview or fallback
                    // size, with the actual frame size before it starts.
                    videoRecorderHelper.ensureVideoSizeBeforeStart(w,h)

                    // 立即开始录制
                    videoRecorderHelper.startRecording(callback)
                    // The output path is read 100 ms after starting. onRecordingStopped overwrites
                    // it later with the final path.
                    viewModelScope.launch {
                        delay(100) //延时后获取输出文件路径
                        fileOutputPath = videoRecorderHelper.outputFilePath
                    }
                    // Both flags are set before this frame is encoded, so every following frame
                    // takes the isRecord branch.
                    isRecorderHelperInited = true
                    
                    isRecord = true
                    // 编码当前帧
                    videoRecorderHelper.startVideoEncode(data, w, h, ts)
            }
        }
    }

    /**
     * isRecord is cleared first so no more frames reach the encoder. The camera is then paused and
     * destroyed, and stopping the recorder follows. The final path arrives through
     * onRecordingStopped. Previewing again needs a new openCameraPreview.
     */
    fun stopRecorder() {
        isRecord = false
        sourceCamera.onPause()
        sourceCamera.destroy()
        videoRecorderHelper.stopRecording(callback)
    }

    fun pauseRecording() {
        try {
            // An uninitialized recorder throws UninitializedPropertyAccessException, an Exception,
            // so it is caught and logged here as well.
            videoRecorderHelper.pauseRecording()
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "暂停录制失败: ${e.message}")
        }
    }

    fun resumeRecording() {
        try {
            videoRecorderHelper.resumeRecording()
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "继续录制失败: ${e.message}")
        }
    }

    /**
     * 暂停相机预览
     */
    fun pauseCameraPreview() {
        try {
            // Guarded, so calling this before openCameraPreview only does nothing.
            if (this::sourceCamera.isInitialized) {
                sourceCamera.pausePreview()
                LogUtil.i(LOG_TAG, "相机预览已暂停")
            }
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "暂停相机预览失败: ${e.message}")
        }
    }

    /**
     * 恢复相机预览
     */
    fun resumeCameraPreview() {
        try {
            if (this::sourceCamera.isInitialized) {
                sourceCamera.onResume()
                LogUtil.i(LOG_TAG, "相机预览已恢复")
            }
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "恢复相机预览失败: ${e.message}")
        }
    }

    /**
     * 释放相机资源
     */
    fun releaseCamera() {
        try {
            // Same camera teardown as stopRecorder, but guarded, and it leaves the recorder
            // untouched.
            if (this::sourceCamera.isInitialized) {
                sourceCamera.onPause()
                sourceCamera.destroy()
            }
        } catch (e: Exception) {
            LogUtil.e(LOG_TAG, "释放相机资源失败: ${e.message}")
        }
    }


    /**
     * 使用Choreographer驱动的倒计时数字动画
     */
    private fun TextView.playAdvancedAnimation() {
        // Each countdown step cancels the previous step's callback through countdownFrameCallback,
        // so two animation loops never run at once. Phases are timed with System.nanoTime rather
        // than frameTimeNanos.
        val choreographer = Choreographer.getInstance()
        val interpolator = OvershootInterpolator(1.5f)

        // Remove any existing frame callback
        countdownFrameCallback?.let { choreographer.removeFrameCallback(it) }

        // Phase 1: Fast fade out (0-300ms)
        val fadeOutDuration = 300L
        val fadeOutStartTime = System.nanoTime()

        // Phase 2: Bouncy entrance (300-900ms)
        val bounceDuration = 600L // Phase 2 duration
        // Phase 2 starts 300 ms after phase 1, which is 300,000,000 ns later.
        val bounceStartTime = fadeOutStartTime + (fadeOutDuration * 1_000_000L)

        // Store the frame callback for cleanup
        val frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                val currentTime = System.nanoTime()

                // Phase 1: Fast fade out (0-300ms)
                if (currentTime - fadeOutStartTime < fadeOutDuration * 1_000_000L) {
                    // The overshoot curve can exceed 1. At 150 ms, progress 0.5 gives a factor of
                    // 1.0625, so scale reaches 0.15 and alpha about 0.47, slightly past the
                    // nominal end values.
                    val fadeOutProgress = ((currentTime - fadeOutStartTime).toFloat() / (fadeOutDuration * 1_000_000L)).coerceIn(0f, 1f)
                    val fadeOutFactor = interpolator.getInterpolation(fadeOutProgress)
                    scaleX = 1f - (0.8f * fadeOutFactor)
                    scaleY = 1f - (0.8f * fadeOutFactor)
                    alpha = 1f - (0.5f * fadeOutFactor)
                    // Schedule next frame
                    choreographer.postFrameCallback(this)
                }
                // Phase 2: Bouncy entrance (300-900ms)
                else if (currentTime - bounceStartTime < bounceDuration * 1_000_000L) {
                    // Factors up to 0.5 grow the scale from 0.2 to 1.5; higher factors shrink it
                    // back toward 1. At progress 0.5 the factor is 1.0625, giving scale 0.9375 and
                    // alpha 1.0 once clamped.
                    val bounceProgress = ((currentTime - bounceStartTime).toFloat() / (bounceDuration * 1_000_000L)).coerceIn(0f, 1f)
                    val bounceFactor = interpolator.getInterpolation(bounceProgress)

                    // Scale animation: small -> large (bounce) -> normal
                    val scale = when {
                        // First half: expand to larger size
                        bounceFactor <= 0.5f -> 0.2f + (bounceFactor / 0.5f) * 1.3f
                        // Second half: settle to normal size
                        else -> 1.5f - ((bounceFactor - 0.5f) / 0.5f) * 0.5f
                    }

                    // Alpha animation: fade in
                    val alpha = bounceFactor.coerceIn(0f, 1f) * 0.5f + 0.5f

                    scaleX = scale
                    scaleY = scale
                    this@playAdvancedAnimation.alpha = alpha
                    // Schedule next frame for bounce animation
                    choreographer.postFrameCallback(this)
                }
                // Animation complete
                else {
                    // The final frame snaps the view to its resting values and clears the stored
                    // callback without posting another frame.
                    scaleX = 1f
                    scaleY = 1f
                    this@playAdvancedAnimation.alpha = 1f
                    countdownFrameCallback = null
                }
            }
        }

        // Store the callback and start the animation
        countdownFrameCallback = frameCallback
        choreographer.postFrameCallback(frameCallback)
    }


    /**
     * A 3000 ms timer ticking every 1000 ms. Each tick shows currentCount and then decrements it,
     * so the digits 3, 2 and 1 appear in turn. onFinish shows 0, replays the animation and then
     * calls countFinish.
     */
    fun countDownAction(countdownText: TextView, countFinish: () -> Unit) {
        val totalCountTime = 3000L       // Total countdown time
        val countTimeInterval = 1000L   // Show each number for 1 second

        var currentCount = 3  // Start with 3

        val countdownTimer = object : android.os.CountDownTimer(totalCountTime, countTimeInterval) {
            override fun onTick(millisUntilFinished: Long) {
                countdownText.text = currentCount.toString()
                countdownText.playAdvancedAnimation()

                // Move to next number
                currentCount = (currentCount-1)
            }

            override fun onFinish() {
                countdownText.text = "0"
                countdownText.playAdvancedAnimation()
                countFinish()
            }
        }

        // Start the timer
        countdownTimer.start()
    }

    /**
     * 通过OSSManager上传音频文件，再提交识别任务
     */
    suspend fun uploadWavFile(filePath: String) {
        // The URL or error is read immediately after uploadFile returns, so only a callback that
        // has already fired is seen. An error takes precedence, and a null or empty URL is
        // reported as an upload failure.
        var uploadedUrl: String? = null
        var uploadError: String? = null
        // A file with no extension, such as "clip", uploads as .wav. The object name combines the
        // user id with the current time in milliseconds.
        val ext = File(filePath).extension.ifBlank { "wav" }
        val objectName = "subtitles/recognition/input_audio/${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}.${ext}"
        com.lorbezo.ai.util.aliyun.OSSManager.uploadFile(
            objectName = objectName,
            filePath = filePath,
            onSuccess = { url ->
                uploadedUrl = url
            },
            onFailure = { err ->
                uploadError = err
            }
        )
        uploadError?.let {
            wavUploadFlow.value = UiState.Error(it)
            return
        }
        val url = uploadedUrl
        if (url.isNullOrEmpty()) {
            wavUploadFlow.value = UiState.Error("音频上传失败")
            return
        }
        // The duration falls back to 0 when the metadata is missing or unreadable, and
        // wordsPerLine is sent empty.
        val durationMs = getAudioDurationMs(filePath)
        val submit = WavUrlSubmitBean(fileUrl = url, wordsPerLine = "", audioDuration = durationMs)
        recordRepository.uploadWavFile(submit, wavUploadFlow)
    }

    /**
     * runCatching covers setDataSource failures, and release still runs through finally. Missing
     * or non-numeric duration metadata yields 0.
     */
    private fun getAudioDurationMs(filePath: String): Long {
        return runCatching {
            val retriever = android.media.MediaMetadataRetriever()
            try {
                retriever.setDataSource(filePath)
                val raw = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                raw?.toLongOrNull() ?: 0L
            } finally {
                retriever.release()
            }
        }.getOrDefault(0L)
    }

    suspend fun checkUploadTask(jobId:String) {
        val bean=WavBean(jobId = jobId)
        recordRepository.checkWavTask(bean,wavTaskFlow)
    }

    /**
     * 拍摄计划列表（我的视频脚本表）
     */
    suspend fun getRecordPlan() {
        recordRepository.getRecordPlan(recordPlanFlow)
    }

    /**
     * 切换前后摄像头
     */
    fun switchCamera() {
        // Unguarded: sourceCamera must already have been created by openCameraPreview.
        sourceCamera.switchCamera()
    }

    /**
     * 获取当前使用的摄像头ID
     * @return 当前摄像头ID, 未初始化时返回null
     */
    fun getCurrentCameraId(): Int? {
        return if (this::sourceCamera.isInitialized) {
            val currentId = sourceCamera.getCurrentCameraId()
            LogUtil.i(LOG_TAG, "获取当前摄像头ID: $currentId")
            currentId
        } else {
            LogUtil.i(LOG_TAG, "sourceCamera未初始化，返回null")
            null
        }
    }

    /**
     * Returns all three clip-upload flows to Loading before the next clip is processed.
     */
    fun resetClipUploadPipeline() {
        wavUploadFlow.value = UiState.Loading
        wavTaskFlow.value = UiState.Loading
        productUploadFlow.value = UiState.Loading
    }

    /**
     * 重置录制器状态，为下一次录制做准备
     */
    fun resetRecorder() {
        // Clears the start flags so the next startRecord's first frame starts a new recording. The
        // recorder is rebuilt at its own current size, not the preview size, and the shared
        // fileOutputPath and the FPS detector are reset as well.
        isRecord = false
        isInitSize = false
        fileOutputPath = ""
        frameCallbackCount = 0
        isRecorderHelperInited = false
        // 完全重新创建录制器，确保清理所有旧数据
        if (this::videoRecorderHelper.isInitialized) {
            val currentWidth: Int = videoRecorderHelper.widthAndHeight.first
            val currentHeight: Int = videoRecorderHelper.widthAndHeight.second
            videoRecorderHelper =
                NewVideoRecord(currentWidth, currentHeight,getApplication<Application>())
        }
        
        // 重置FPS检测器，为下一次录制/预览做准备
        fpsDetector.reset()
    }

    /**
     * 录制上报
     */
    suspend fun recordReport(id: Int, shootStatus: Int, logId: Int = 0) {
        val idBean = IDBean(id = id, shootStatus = shootStatus)
        recordRepository.uploadRecordProduct(idBean, logId, productUploadFlow)
    }

    /**
     * 把录制产物转移为固定源文件
     */
    fun isolateRecordedVideo(scriptId: Int): String {
        // Copies the recording to the fixed per-user, per-script file, overwriting any previous
        // copy, and returns that path. An empty path, a missing file or any exception returns the
        // original path instead. The returned value is stored back into fileOutputPath.
        val sourcePath = fileOutputPath
        if (sourcePath.isEmpty()) {
            return sourcePath
        }

        return runCatching {
            val sourceFile = File(sourcePath)
            if (!sourceFile.exists()) {
                return@runCatching sourcePath
            }

            val targetFile = sourceRecordFile(getApplication<Application>().filesDir, scriptId)
            targetFile.parentFile?.let { parent ->
                if (!parent.exists()) {
                    parent.mkdirs()
                }
            }

            // When the source already is the target, as on a repeated call, nothing is copied. The
            // source is deleted only when its name starts with GPUPixel_, ignoring case:
            // cache/x.mp4 is kept, while a GPUPixel_ file is removed.
            if (sourceFile.absolutePath != targetFile.absolutePath) {
                sourceFile.copyTo(targetFile, overwrite = true)
                if (sourceFile.name.startsWith("GPUPixel_", ignoreCase = true)) {
                    sourceFile.delete()
                }
            }

            targetFile.absolutePath
        }.onFailure {
            LogUtil.e(LOG_TAG, "isolateRecordedVideo failed: ${it.message}")
        }.getOrElse {
            sourcePath
        }.also { isolatedPath ->
            fileOutputPath = isolatedPath
        }
    }

    /**
     * 检查相机是否已初始化
     */
    fun isCameraInitialized(): Boolean {
        // Stays true after releaseCamera, because a lateinit field cannot become uninitialized
        // again.
        return this::sourceCamera.isInitialized
    }
}
