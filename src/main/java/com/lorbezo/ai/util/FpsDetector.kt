/*
 * Measures frame rate from per-frame timestamps and grades device performance from it. addFrame
 * keeps a 300 ms window of timestamps, recomputes the current FPS, then passes it to the preview
 * and recording monitors. Each monitor skips its start-up frames and keeps only samples above a
 * validity floor. Once enough samples collect, it averages them, persists the result and reports
 * it through Callback. A low average registers a strike in SharedPreferences, two strikes at least
 * ten minutes apart mark the device as confirmed low performance, and a normal average clears
 * them. Evaluations only happen after startPreviewMonitoring or startRecordingMonitoring has been
 * called.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.content.SharedPreferences

class FpsDetector(private val context: Context) {

    companion object {
        private const val TAG = "FpsDetector"

        // 存储配置
        private const val PREFS_NAME = "fps_detector_prefs"
        private const val KEY_PREVIEW_FPS = "key_previewing_fps"
        private const val KEY_RECORDING_FPS = "key_recording_fps"

        // 低性能判定：累计两次全量测量不达标才作为最终结果
        private const val KEY_LOW_PERF_STRIKES = "key_low_perf_strikes"
        private const val KEY_LAST_STRIKE_TS = "key_last_strike_ts"
        private const val KEY_LOW_PERF_CONFIRMED = "key_low_perf_confirmed"

        // schema 版本号：版本不一致时一次性清空历史测量结果
        private const val KEY_PREFS_SCHEMA = "key_prefs_schema"
        /**
         * Raising this number wipes all stored FPS values and strikes on the next prefs read,
         * because the getter compares it with the stored schema value.
         */
        private const val PREFS_SCHEMA_VERSION = 2

        // FPS 计算时间窗口 (300ms)
        private const val FPS_WINDOW_MS = 300L
        /**
         * 300 ms in nanoseconds (300 * 1,000,000 = 300,000,000), matching the units of addFrame
         * timestamps.
         */
        private const val FPS_WINDOW_NS = FPS_WINDOW_MS * 1_000_000L

        // 帧快照缓冲区
        private const val FRAME_BUFFER_SIZE = 100

        // 预览阶段尾部采样数量（以最新 N 帧平均）
        private const val SAMPLE_BUFFER_SIZE = 60
        /**
         * The fast evaluation runs once this many preview samples exist, which is ten sampled
         * frames after the skipped ones.
         */
        private const val FAST_SAMPLE_COUNT = 10
        private const val FULL_SAMPLE_COUNT = 60

        // 启动阶段跳过前 N 帧
        private const val SKIP_FRAMES_PREVIEW = 6
        /**
         * Frames ignored at the start of each monitoring phase; a frame is counted here even if no
         * sample is taken from it.
         */
        private const val SKIP_FRAMES_RECORDING = 30

        // 快速评估超时（纳秒）
        private const val FAST_MONITOR_TIMEOUT_NS = 5_000_000_000L

        /**
         * Minimum gap between onUpdate calls, 300 ms in nanoseconds, measured against frame
         * timestamps rather than wall-clock time.
         */
        private const val UI_UPDATE_INTERVAL_NS = 300_000_000L

        // 最小有效 FPS，低于此值视为异常
        private const val MIN_VALID_FPS_PREVIEW = 10.0
        /**
         * Readings at or below these floors are dropped rather than averaged; a preview FPS of
         * exactly 10.0 is not recorded because the check is strictly greater than.
         */
        private const val MIN_VALID_FPS_RECORDING = 6.0

        // 低性能阈值
        private const val LOW_PERF_THRESHOLD_PREVIEW = 25.0
        /**
         * An average below these values counts as a strike; recording uses the lower value of
         * 22.0.
         */
        private const val LOW_PERF_THRESHOLD_RECORDING = 22.0

        // 快速评估平均帧率阈值
        private const val LOW_PERF_THRESHOLD_FAST = 25.0

        // 累计两次低性能才作为最终结果；距上次 strike 不足此间隔时不重复计数
        private const val CONFIRM_STRIKES_REQUIRED = 2
        /**
         * Ten minutes in milliseconds (600,000), compared with System.currentTimeMillis, so two
         * low results inside that span register only one strike.
         */
        private const val STRIKE_COOLDOWN_MS = 10 * 60 * 1000L
    }

    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    interface Callback {
        /**
         * Called at most once per UI_UPDATE_INTERVAL_NS, with FPS rounded to one decimal and a
         * stage label.
         */
        fun onUpdate(fps: Double, status: String, previewSize: Pair<Int, Int>) {}
        fun onLowPerformanceDetected(avgFps: Double) {}
        fun onPerformanceEvaluationComplete(avgFps: Double, isRecording: Boolean) {}
        /**
         * Called on every addFrame with the unrounded FPS.
         */
        fun onFpsCalculated(fps: Double, width: Int, height: Int) {}
        fun onFastMonitoringComplete() {}
    }

    @Volatile
    private var callback: Callback? = null

    // 状态标志
    @Volatile
    private var isPreviewMonitoring = false
    @Volatile
    private var isFastMonitoring = false
    @Volatile
    private var isRecordingMonitoring = false

    @Volatile
    private var previewFrameCount = 0
    @Volatile
    private var recordingFrameCount = 0

    @Volatile
    private var latestFps = 0.0
    private var previewWidth = 0
    private var previewHeight = 0

    // 时间戳（纳秒）
    @Volatile
    private var fastMonitoringStartNs = 0L
    /**
     * Starts at 0, so the first frame triggers onUpdate whenever its timestamp is at least 300 ms.
     */
    private var lastUiUpdateNs = 0L

    // SharedPreferences（用于保存录制与预览的FPS与低性能标记）
    private val prefs: SharedPreferences
        get() {
            // Each read of prefs fetches the preferences again and re-runs the schema check, so
            // stale data is cleared before any value is read.
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // schema 版本不一致时一次性清空，避免沿用旧阈值下的历史测量结果
            if (p.getInt(KEY_PREFS_SCHEMA, 0) != PREFS_SCHEMA_VERSION) {
                // SharedPreferences applies clear() before the puts in the same editor, so the new
                // version number survives the wipe.
                p.edit().clear().putInt(KEY_PREFS_SCHEMA, PREFS_SCHEMA_VERSION).apply()
                LogUtil.i(TAG, "性能数据 schema 升级到 v$PREFS_SCHEMA_VERSION，已清空历史测量数据")
            }
            return p
        }

    // 帧时间戳循环缓冲区
    private val frameTimestamps = RingBuffer(FRAME_BUFFER_SIZE)

    // 预览阶段有效FPS采样缓冲区
    private val previewSampler = FpsSampler(SAMPLE_BUFFER_SIZE)

    // 录制阶段有效FPS采样缓冲区
    private val recordingSampler = FpsSampler(SAMPLE_BUFFER_SIZE)

    // 全量测量是否正在"缓解验证"中：缓解状态下的低FPS不应累加 strike
    @Volatile
    private var measuringUnderMitigation = false

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * timestampNs 应为纳秒单位的单调时间（例如 System.nanoTime() 或相机 timestamp）
     */
    fun addFrame(width: Int, height: Int, timestampNs: Long) {
        // The size is stored as given on every frame and reported by the callbacks and
        // getCurrentSize.
        previewWidth = width
        previewHeight = height

        frameTimestamps.add(timestampNs)
        // 移除超出窗口的时间戳
        val windowStart = timestampNs - FPS_WINDOW_NS
        // Drops timestamps more than 300 ms older than the newest one; at 30 FPS roughly ten
        // frames remain.
        frameTimestamps.removeOldEntries(windowStart)

        // FPS must be refreshed first, because both monitors below sample latestFps.
        calculateFps()

        // 如果处于快速监测并且超过超时时间未能收集到 FAST_SAMPLE_COUNT 个有效样本，则强制结束并放行
        if (isFastMonitoring) {
            // The fast-monitor clock starts at the first frame after startPreviewMonitoring resets
            // it to 0, so the timeout runs on frame time.
            if (fastMonitoringStartNs == 0L) {
                fastMonitoringStartNs = timestampNs
            } else {
                // After five seconds without FAST_SAMPLE_COUNT samples, fast mode ends with
                // onFastMonitoringComplete and no onLowPerformanceDetected, so the caller is
                // released even if frames were too slow to sample.
                if (timestampNs - fastMonitoringStartNs > FAST_MONITOR_TIMEOUT_NS) {
                    LogUtil.w(TAG, "快速监测超时未凑齐有效样本，强制结束并放行")
                    isFastMonitoring = false
                    callback?.onFastMonitoringComplete()
                }
            }
        }

        // Both monitors can be active at once, and each counts this frame independently.
        handlePreviewMonitoring()
        handleRecordingMonitoring()
        callback?.onFpsCalculated(latestFps, width, height)

        // UI 刷新节流（纳秒）
        if (timestampNs - lastUiUpdateNs >= UI_UPDATE_INTERVAL_NS) {
            lastUiUpdateNs = timestampNs
            updateUI()
        }
    }

    /**
     * Resets the sampler and frame count so each call starts a fresh evaluation; fast mode adds an
     * early ten-sample check before the full sixty-sample one.
     */
    fun startPreviewMonitoring(enableFastMonitoring: Boolean = false) {
        isPreviewMonitoring = true
        isFastMonitoring = enableFastMonitoring
        fastMonitoringStartNs = 0L
        previewFrameCount = 0
        previewSampler.clear()
        LogUtil.i(TAG, "开始预览性能监测，快速模式: $enableFastMonitoring")
    }

    fun startRecordingMonitoring() {
        isRecordingMonitoring = true
        recordingFrameCount = 0
        recordingSampler.clear()
        LogUtil.i(TAG, "开始录制性能监测")
    }

    /**
     * Unlike stopAllMonitoring, this also clears the FPS window and the mitigation flag; persisted
     * preferences are left untouched.
     */
    fun reset() {
        frameTimestamps.clear()
        previewSampler.clear()
        recordingSampler.clear()
        latestFps = 0.0
        previewWidth = 0
        previewHeight = 0
        lastUiUpdateNs = 0L
        fastMonitoringStartNs = 0L
        measuringUnderMitigation = false
        stopAllMonitoring()
    }

    fun getCurrentFps(): Double = latestFps
    fun getCurrentSize(): Pair<Int, Int> = Pair(previewWidth, previewHeight)
    fun isFastMonitoringActive(): Boolean = isFastMonitoring

    /**
     * -1 means no evaluation has been stored since the last schema reset.
     */
    fun getPersistedPreviewFps(): Float = prefs.getFloat(KEY_PREVIEW_FPS, -1f)
    fun getPersistedRecordingFps(): Float = prefs.getFloat(KEY_RECORDING_FPS, -1f)

    fun setPersistedPreviewFps(fps: Float) {
        prefs.edit().putFloat(KEY_PREVIEW_FPS, fps).apply()
    }

    fun setPersistedRecordingFps(fps: Float) {
        prefs.edit().putFloat(KEY_RECORDING_FPS, fps).apply()
    }

    /**
     * While this is true, finished evaluations still persist and report FPS, but they neither add
     * nor clear strikes.
     */
    fun setMeasuringUnderMitigation(enabled: Boolean) {
        measuringUnderMitigation = enabled
    }

    /**
     * 是否已确认为低性能设备
     */
    fun isLowPerformanceConfirmed(): Boolean = prefs.getBoolean(KEY_LOW_PERF_CONFIRMED, false)

    /**
     * 缓解路径触发时调用一次：计一次 strike，并将后续测量标记为缓解验证，
     * 缓解验证期间的测量结果不再累加或清除 strike。
     */
    fun notifyRuntimeLowPerformanceMitigation() {
        // The strike may be dropped by the cooldown, but the mitigation flag is set either way.
        registerStrike()
        measuringUnderMitigation = true
    }

    /**
     * Adds one to the stored strike count and stores confirmed as strikes >= 2; for example,
     * strikes at 0 and 12 minutes give a count of 2 and confirmed true, while a second strike at 5
     * minutes is ignored.
     */
    private fun registerStrike() {
        val prefs = prefs
        val now = System.currentTimeMillis()
        // With no earlier strike the stored time is 0, so the first strike always passes this
        // check.
        if (now - prefs.getLong(KEY_LAST_STRIKE_TS, 0L) < STRIKE_COOLDOWN_MS) return
        val strikes = prefs.getInt(KEY_LOW_PERF_STRIKES, 0) + 1
        prefs.edit()
            .putLong(KEY_LAST_STRIKE_TS, now)
            .putInt(KEY_LOW_PERF_STRIKES, strikes)
            .putBoolean(KEY_LOW_PERF_CONFIRMED, strikes >= CONFIRM_STRIKES_REQUIRED)
            .apply()
        LogUtil.w(
            TAG,
            "低性能测量 strike $strikes/$CONFIRM_STRIKES_REQUIRED" +
                if (strikes >= CONFIRM_STRIKES_REQUIRED) "，已确认低性能设备" else ""
        )
    }

    /**
     * Writes only when a strike or flag is set, which avoids a write and a log line on every
     * normal evaluation.
     */
    private fun clearStrikes() {
        val prefs = prefs
        if (prefs.getInt(KEY_LOW_PERF_STRIKES, 0) != 0 || prefs.getBoolean(KEY_LOW_PERF_CONFIRMED, false)) {
            prefs.edit().putInt(KEY_LOW_PERF_STRIKES, 0).putBoolean(KEY_LOW_PERF_CONFIRMED, false).apply()
            LogUtil.i(TAG, "默认分辨率下帧率正常，清除低性能 strike 记录")
        }
    }

    /**
     * FPS equals intervals divided by span; for example, 10 timestamps spanning 300,000,000 ns
     * give 9 * 1e9 / 3e8 = 30.0. A zero span keeps the previous value.
     */
    private fun calculateFps() {
        if (frameTimestamps.size >= 2) {
            val duration = frameTimestamps.getLast() - frameTimestamps.getFirst()
            if (duration > 0) {
                val frameCount = frameTimestamps.size - 1
                latestFps = frameCount * 1_000_000_000.0 / duration
            }
        } else if (frameTimestamps.size == 1 && latestFps == 0.0) {
            latestFps = 30.0
        }
    }

    private fun handlePreviewMonitoring() {
        if (!isPreviewMonitoring) return
        previewFrameCount++

        // 跳过前 SKIP_FRAMES_PREVIEW 帧，避免首帧抖动
        if (previewFrameCount <= SKIP_FRAMES_PREVIEW) {
            return
        }

        // One sample per frame at most, so sixty samples need at least sixty frames above the
        // floor after the six skipped ones.
        if (latestFps > MIN_VALID_FPS_PREVIEW) {
            previewSampler.addSample(latestFps)
        }

        // 快速评估：达到或超过 FAST_SAMPLE_COUNT 个样本时评估
        if (isFastMonitoring && previewSampler.count >= FAST_SAMPLE_COUNT) {
            val avgFps = previewSampler.getAverage()
            LogUtil.i(TAG, "快速性能评估完成，平均FPS: ${"%.1f".format(avgFps)}")
            if (avgFps < LOW_PERF_THRESHOLD_FAST) {
                callback?.onLowPerformanceDetected(avgFps)
            }
            isFastMonitoring = false
            callback?.onFastMonitoringComplete()
            // 继续收集到 SAMPLE_BUFFER_SIZE 后触发完整评估
        }

        // 完整评估：到达 SAMPLE_BUFFER_SIZE 时触发
        if (previewSampler.count >= SAMPLE_BUFFER_SIZE) {
            val avgFps = previewSampler.getAverage()
            LogUtil.i(TAG, "预览性能评估完成，平均FPS: ${"%.1f".format(avgFps)}")
            // The value is stored before the strike logic, so it updates even during mitigation.
            setPersistedPreviewFps(avgFps.toFloat())

            // 缓解验证周期内既不计 strike 也不清零；其余路径按常规逻辑记录或清除 strike。
            if (!measuringUnderMitigation) {
                if (avgFps < LOW_PERF_THRESHOLD_PREVIEW) {
                    registerStrike()
                } else {
                    // 帧率正常：清除任何未达确认的 strike / 历史低性能标记
                    clearStrikes()
                }
            }

            callback?.onPerformanceEvaluationComplete(avgFps, false)
            // Clearing this flag ends preview sampling; another evaluation needs a new
            // startPreviewMonitoring call.
            isPreviewMonitoring = false
        }
    }

    /**
     * Mirrors the preview monitor, but skips 30 frames, uses a lower floor and threshold, and has
     * no fast phase.
     */
    private fun handleRecordingMonitoring() {
        if (!isRecordingMonitoring) return
        recordingFrameCount++

        // 跳过前 SKIP_FRAMES_RECORDING 帧，避免录制启动抖动
        if (recordingFrameCount <= SKIP_FRAMES_RECORDING) {
            return
        }

        if (latestFps > MIN_VALID_FPS_RECORDING) {
            recordingSampler.addSample(latestFps)
        }

        if (recordingSampler.count >= SAMPLE_BUFFER_SIZE) {
            val avgFps = recordingSampler.getAverage()
            LogUtil.i(TAG, "录制性能评估完成，平均FPS: ${"%.1f".format(avgFps)}")
            setPersistedRecordingFps(avgFps.toFloat())

            // 录制使用更宽松的阈值判定，同样仅在常规测量路径计 strike
            if (!measuringUnderMitigation) {
                if (avgFps < LOW_PERF_THRESHOLD_RECORDING) {
                    registerStrike()
                } else {
                    clearStrikes()
                }
            }

            callback?.onPerformanceEvaluationComplete(avgFps, true)
            isRecordingMonitoring = false
        }
    }

    private fun updateUI() {
        // 保留1位小数（避免抖动）
        val displayFps = (latestFps * 10.0).let { kotlin.math.round(it) / 10.0 }
        // Fast mode is checked first, because isPreviewMonitoring is also true while it runs.
        val stageInfo = when {
            isFastMonitoring -> "Fast Mon (${previewSampler.count}/$FAST_SAMPLE_COUNT)"
            isPreviewMonitoring -> "Pre Mon (${previewSampler.count}/$SAMPLE_BUFFER_SIZE)"
            isRecordingMonitoring -> "Rec Mon (${recordingSampler.count}/$SAMPLE_BUFFER_SIZE)"
            else -> "Idle"
        }
        val size = Pair(previewWidth, previewHeight)
        callback?.onUpdate(displayFps, stageInfo, size)
    }

    /**
     * Leaves the samplers and FPS intact; the start methods clear the samplers when monitoring
     * resumes.
     */
    fun stopAllMonitoring() {
        isPreviewMonitoring = false
        isFastMonitoring = false
        isRecordingMonitoring = false
        previewFrameCount = 0
        recordingFrameCount = 0
    }

    /**
     * 简单的 FPS 采样器（环形缓冲区），用于记录最近若干采样并计算平均值。
     */
    private class FpsSampler(private val capacity: Int) {
        /**
         * Once full, new samples overwrite the oldest slot at index, so the average covers the
         * latest capacity samples.
         */
        private val samples = DoubleArray(capacity)
        private var index = 0
        var count = 0
            private set

        fun addSample(fps: Double) {
            samples[index] = fps
            index = (index + 1) % capacity
            if (count < capacity) count++
        }

        fun getAverage(): Double {
            if (count == 0) return 0.0
            var sum = 0.0
            // Summing slots 0 until count is right both before wrapping and once full, since count
            // then equals capacity.
            for (i in 0 until count) {
                sum += samples[i]
            }
            return sum / count.toDouble()
        }

        /**
         * Old values stay in the array but are never read, because count bounds every read.
         */
        fun clear() {
            count = 0
            index = 0
        }
    }

    /**
     * 简化的循环缓冲区实现，用于保存时间戳（纳秒）
     */
    private class RingBuffer(private val capacity: Int) {
        /**
         * The live entries are the newest size values, ending just before head.
         */
        private val buffer = LongArray(capacity)
        private var head = 0
        var size = 0
            private set

        fun add(value: Long) {
            buffer[head] = value
            head = (head + 1) % capacity
            if (size < capacity) size++
        }

        fun getFirst(): Long {
            // For example, with capacity 100, head 3 and size 5, this gives (3 - 5 + 100) % 100 =
            // 98, the oldest of slots 98, 99, 0, 1 and 2.
            val i = (head - size + capacity) % capacity
            return buffer[i]
        }

        fun getLast(): Long {
            val i = (head - 1 + capacity) % capacity
            return buffer[i]
        }

        /**
         * Timestamps are expected to increase, so discarding from the oldest end stops at the
         * first entry inside the window.
         */
        fun removeOldEntries(cutoffTime: Long) {
            // 简单策略：如果最早的时间戳 < cutoffTime，则逐个减少 size（不更改头尾指针，保持实现简单）
            while (size > 0 && getFirst() < cutoffTime) {
                // 丢弃最旧一项（逻辑上），reduce size
                size--
                // 不移动 buffer 内容，后续 getFirst 会自动 wrap around
            }
        }

        fun clear() {
            size = 0
            head = 0
        }
    }
}
