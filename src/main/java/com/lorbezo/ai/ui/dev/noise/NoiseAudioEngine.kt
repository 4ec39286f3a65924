/*
 * Records mono 16-bit PCM at 48 kHz, runs it through a NoiseProcessor picked by mode, clamps the
 * result back to 16-bit samples and streams it into a WAV file. start() acquires the AudioRecord,
 * the optional platform effects, the processor and the WavWriter in that order, then launches
 * runRecordLoop on an IO-backed scope. stop() clears the volatile running flag, waits for the loop
 * and releases everything through releaseQuiet; cancel() does the same without waiting and also
 * deletes the file. The loop reports a normalized RMS level after each read and, every 100
 * processed frames, turns processing times and the processor's metric into ProcessingStats, with
 * both callbacks invoked from the loop's IO thread.
 */
package com.lorbezo.ai.ui.dev.noise

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 降噪对比测试页的核心录音引擎
 *
 * 职责
 * 1. 根据 [mode] 初始化对应的 [NoiseProcessor] 降噪器。
 * 2. 以 SAMPLE_RATE / 单声道 / PCM_16BIT 录音；SYSTEM 档额外启用系统 DSP。
 * 3. 录音循环里按帧处理：读取 → Int16→float（不归一化） → processFrame → clamp 回 Short → 立即写 WAV。
 * 4. 计算 RMS 供 UI 电平条使用，日志统一使用 tag [TAG]。
 * 5. 测量每帧处理耗时 / RTF / metric，并每 [STATS_WINDOW_FRAMES] 帧聚合为 [ProcessingStats] 回调。
 *
 * 录音循环跑在 IO dispatcher；降噪后端不可用时由 [buildReducer] 降级为透传。
 */
class NoiseAudioEngine(
    private val context: Context,
    private val mode: NoiseMode,
    private val outputFile: File,
    private val onLevelUpdate: ((rmsNormalized: Float) -> Unit)? = null,
    private val onStatsUpdate: ((ProcessingStats) -> Unit)? = null,
    private val onError: ((Throwable) -> Unit)? = null,
) {
    /**
     * FRAME_SIZE samples at SAMPLE_RATE last 480 / 48000 = 10 ms, which is the FRAME_DURATION_US
     * used as the real-time-factor divisor.
     */
    companion object {
        private const val TAG = "NoiseAudioEngine"
        const val SAMPLE_RATE = 48000
        const val FRAME_SIZE = 480
        const val FRAME_DURATION_US = 10000

        /** 多少帧聚合一次 ProcessingStats（= 约 1 秒）。 */
        const val STATS_WINDOW_FRAMES = 100
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These fields are set by start() and cleared to null by releaseQuiet(); the record loop
     * copies them into locals once, when it begins.
     */
    private var reducer: NoiseProcessor? = null
    private var audioRecord: AudioRecord? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var aec: AcousticEchoCanceler? = null
    private var agc: AutomaticGainControl? = null
    private var wavWriter: WavWriter? = null
    private var recordJob: Job? = null
    /**
     * Written by the caller's thread in stop()/cancel() and read by the loop on an IO thread;
     * volatile makes the cleared flag visible to the loop, which checks it before each read.
     */
    @Volatile
    private var running: Boolean = false

    /**
     * 启动录音 + 降噪 + 落盘。返回 Result.success 表示录音循环已启动。
     * 失败时释放已申请的资源。
     */
    suspend fun start(): Result<Unit> = runCatching {
        if (running) error("已在录音中")
        // 源：NONE/RNNOISE/DFN 走 MIC；SYSTEM 走 VOICE_COMMUNICATION。
        val source = when (mode) {
            NoiseMode.SYSTEM -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else -> MediaRecorder.AudioSource.MIC
        }
        // The minimum can be a negative error code for an unsupported configuration; maxOf then
        // falls back to 480 * 2 * 4 = 3840 bytes, room for four 10 ms frames.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val bufferSize = maxOf(minBuf, FRAME_SIZE * Short.SIZE_BYTES * 4)
        val recorder = AudioRecord(
            source,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
        )
        // The recorder is not yet stored in audioRecord, so it has to be released here;
        // releaseQuiet in onFailure would not see it.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("AudioRecord 初始化失败")
        }
        audioRecord = recorder

        // Platform effects are bound to this recorder's session id, so they must be attached after
        // the recorder exists and before recording starts.
        if (mode == NoiseMode.SYSTEM) {
            attachSystemEffects(recorder.audioSessionId)
        }

        val current = buildReducer(mode)
        val initResult = current.init(context)
        if (initResult.isFailure) {
            Log.w(TAG, "降噪器初始化失败，将降级为透传：${initResult.exceptionOrNull()?.message}")
            // 初始化失败不中断录音。
        }
        // The processor is stored and used by the loop even when init failed.
        reducer = current

        wavWriter = WavWriter(outputFile, SAMPLE_RATE).also { it.open() }

        recorder.startRecording()
        // running must be true before the launch, otherwise the loop's while condition fails at
        // once and the coroutine exits without recording.
        running = true
        recordJob = scope.launch { runRecordLoop() }
        Unit
    }.onFailure {
        // Releases whatever was acquired before the failure; each field is null-checked, so a
        // partial start is handled.
        releaseQuiet()
    }

    /** 停止录音，释放资源并返回输出文件。 */
    suspend fun stop(): Result<File> = runCatching {
        running = false
        // Joining before releaseQuiet lets the loop write its unprocessed tail and final stats
        // before the WavWriter is closed. With no job, the call returns the file after a no-op
        // release.
        recordJob?.join()
        recordJob = null
        releaseQuiet()
        outputFile
    }

    /** 取消录音：停止、释放资源并删除输出文件。 */
    fun cancel() {
        running = false
        // Unlike stop(), this does not wait for the loop; release and delete run once it has
        // exited. A cancelled scope stays cancelled, so coroutines launched on it later never run.
        scope.cancel()
        val job = recordJob
        // With no job there is no loop to wait for, so resources are released and the file deleted
        // right away.
        if (job == null) releaseAndDelete() else job.invokeOnCompletion { releaseAndDelete() }
    }

    private fun releaseAndDelete() {
        releaseQuiet()
        runCatching { if (outputFile.exists()) outputFile.delete() }
    }

    private suspend fun runRecordLoop() {
        withContext(Dispatchers.IO) {
            // If start() never completed or resources were already released, the loop returns
            // without recording.
            val recorder = audioRecord ?: return@withContext
            val current = reducer ?: return@withContext
            val writer = wavWriter ?: return@withContext
            // A processor asking for fewer than 480 samples is raised to 480; one asking for more,
            // such as 960, takes the pending path below.
            val frameSize = current.expectedFrameSize.coerceAtLeast(FRAME_SIZE)
            // 缓冲：
            // 1) inShort：每次 AudioRecord.read 填一次，大小为 FRAME_SIZE
            // 2) inFloat / outFloat：降噪器的输入与输出，大小为 frameSize
            // 3) outShort：输出帧转换回 Short 后写入 WAV
            val inShort = ShortArray(FRAME_SIZE)
            val inFloat = FloatArray(frameSize)
            val outFloat = FloatArray(frameSize)
            val outShort = ShortArray(FRAME_SIZE)
            // frameSize 可能大于 FRAME_SIZE；此时用 pending 缓冲拼够一帧再处理。
            val pendingShort = ShortArray(frameSize)
            var pendingLen = 0

            val statsWindowSize = STATS_WINDOW_FRAMES
            val procNsWindow = LongArray(statsWindowSize)
            val metricWindow = FloatArray(statsWindowSize)
            var statsIdx = 0
            var totalFrames = 0L
            val recordStartMs = System.currentTimeMillis()

            try {
                while (running && isActive) {
                    val read = recorder.read(inShort, 0, FRAME_SIZE)
                    // A negative result is an error code and ends the loop. A zero result is
                    // skipped, and the read is retried while running.
                    if (read < 0) {
                        Log.e(TAG, "AudioRecord.read 返回错误码 $read，结束录音循环")
                        onError?.invoke(IllegalStateException("AudioRecord.read 错误码 $read"))
                        break
                    }
                    if (read == 0) continue

                    // RMS 电平（按采集到的≤FRAME_SIZE 计算，UI 不需要整帧）
                    onLevelUpdate?.invoke(calcNormalizedRms(inShort, read))

                    // 特殊分支：frameSize == FRAME_SIZE 时无需 pending buffer 拼接
                    if (frameSize == FRAME_SIZE) {
                        // 计时包含 Short→float 转换
                        val t0 = System.nanoTime()
                        // In this branch the float conversion is inside the timed span; the
                        // pending branch converts before starting the timer.
                        for (i in 0 until read) inFloat[i] = inShort[i].toFloat()
                        // read < FRAME_SIZE 时不足的部分补 0
                        if (read < FRAME_SIZE) {
                            // Zero-padding gives the processor a full frame, but only the first
                            // read output samples are converted and written, so the padding never
                            // reaches the file.
                            for (i in read until FRAME_SIZE) inFloat[i] = 0f
                        }
                        val metric = current.processFrame(inFloat, outFloat)
                        val procNs = System.nanoTime() - t0
                        for (i in 0 until read) outShort[i] = clampToShort(outFloat[i])
                        writer.writeShorts(outShort, read)

                        procNsWindow[statsIdx] = procNs
                        metricWindow[statsIdx] = metric
                        statsIdx += 1
                        totalFrames += 1
                        // The window arrays are overwritten from index 0 after each emit, so each
                        // emitted window covers exactly the last 100 frames.
                        if (statsIdx >= statsWindowSize) {
                            emitStats(procNsWindow, metricWindow, totalFrames, recordStartMs)
                            statsIdx = 0
                        }
                        continue
                    }

                    // frameSize > FRAME_SIZE 的分支：本地 pending 缓冲拼够再处理
                    var offset = 0
                    var remaining = read
                    // Example with frameSize 960: reads of 480 fill pendingLen to 480, then to
                    // 960, which processes a frame and resets. With pendingLen 800 and read 300,
                    // 160 samples complete a frame and the remaining 140 start the next one from
                    // offset 160.
                    while (remaining > 0) {
                        val toCopy = minOf(remaining, frameSize - pendingLen)
                        System.arraycopy(inShort, offset, pendingShort, pendingLen, toCopy)
                        pendingLen += toCopy
                        offset += toCopy
                        remaining -= toCopy
                        if (pendingLen == frameSize) {
                            for (i in 0 until frameSize) inFloat[i] = pendingShort[i].toFloat()
                            val t0 = System.nanoTime()
                            val metric = current.processFrame(inFloat, outFloat)
                            val procNs = System.nanoTime() - t0
                            // A new array is allocated for every processed frame here, unlike the
                            // reused outShort in the 480-sample branch.
                            val finalShort = ShortArray(frameSize)
                            for (i in 0 until frameSize) finalShort[i] = clampToShort(outFloat[i])
                            writer.writeShorts(finalShort, frameSize)

                            procNsWindow[statsIdx] = procNs
                            metricWindow[statsIdx] = metric
                            statsIdx += 1
                            totalFrames += 1
                            if (statsIdx >= statsWindowSize) {
                                emitStats(procNsWindow, metricWindow, totalFrames, recordStartMs)
                                statsIdx = 0
                            }
                            pendingLen = 0
                        }
                    }
                }
                // 退出前把未处理的 pending 尾部原样落盘
                if (frameSize != FRAME_SIZE && pendingLen > 0) {
                    writer.writeShorts(pendingShort, pendingLen)
                }
                // 再聚合一次剩余窗口（即使没到 statsWindowSize）
                if (statsIdx > 0) {
                    // Passing validCount keeps emitStats from reading stale entries left from the
                    // previous full window.
                    emitStats(procNsWindow, metricWindow, totalFrames, recordStartMs, validCount = statsIdx)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "录音循环异常", t)
                onError?.invoke(t)
            }
        }
    }

    /**
     * 聚合前 validCount 帧的指标为 [ProcessingStats]，输出日志并回调给 UI。
     * validCount 允许小于 [STATS_WINDOW_FRAMES]（录音结束时的剩余窗口）。
     */
    private fun emitStats(
        procNs: LongArray,
        metricBuf: FloatArray,
        totalFrames: Long,
        recordStartMs: Long,
        validCount: Int = STATS_WINDOW_FRAMES,
    ) {
        // The default validCount is used only for full windows; the partial call passes a value of
        // at least 1.
        if (validCount <= 0) return
        // 在副本上排序，不改动原窗口
        val procNsSorted = procNs.copyOf(validCount).also { java.util.Arrays.sort(it) }
        // With 100 frames the indices are 50, 95 and 99 for max. With 10 they are 5 and 9. With 1
        // frame, 0.95 truncates to 0, so p50, p95 and max are the same sample.
        val p50Idx = (0.50 * validCount).toInt().coerceAtMost(validCount - 1)
        val p95Idx = (0.95 * validCount).toInt().coerceAtMost(validCount - 1)
        val p50Us = procNsSorted[p50Idx] / 1000L
        val p95Us = procNsSorted[p95Idx] / 1000L
        val maxUs = procNsSorted[validCount - 1] / 1000L
        // The mean reads the unsorted window and uses integer division, so it is truncated to
        // whole microseconds; 123456 ns total over 100 frames gives 1 us.
        val meanUsFromAll = (0 until validCount).sumOf { procNs[it] } / validCount / 1000L
        // Example: 2500 us mean / 10000 us = 0.25 RTF. The divisor stays 10 ms whatever frameSize
        // the processor uses.
        val rtfMean = meanUsFromAll / FRAME_DURATION_US.toFloat()
        val rtfP95 = p95Us / FRAME_DURATION_US.toFloat()
        val rtfMax = maxUs / FRAME_DURATION_US.toFloat()
        var metricSum = 0f
        for (i in 0 until validCount) metricSum += metricBuf[i]
        val metricMean = metricSum / validCount
        val metricLast = metricBuf[validCount - 1]
        // Wall time is measured from the start of the loop, not from the start of this window.
        val recordDurationMs = System.currentTimeMillis() - recordStartMs

        val stats = ProcessingStats(
            mode = mode,
            frames = totalFrames,
            wallMs = recordDurationMs,
            procUsP50 = p50Us,
            procUsP95 = p95Us,
            procUsMax = maxUs,
            procUsMean = meanUsFromAll,
            rtfMean = rtfMean,
            rtfP95 = rtfP95,
            rtfMax = rtfMax,
            metricLast = metricLast,
            metricMean = metricMean,
        )
        // 统一 tag=TAG
        Log.d(
            TAG,
            "[${mode.name}] frames=$totalFrames proc(us) p50=$p50Us p95=$p95Us max=$maxUs " +
                "mean=$meanUsFromAll RTF mean=%.3f p95=%.3f max=%.3f ".format(rtfMean, rtfP95, rtfMax) +
                "metric last=%.2f mean=%.2f".format(metricLast, metricMean)
        )
        onStatsUpdate?.invoke(stats)
    }

    /**
     * A constant amplitude of 16384 gives about 0.5. Full scale gives 1.0, and -32768 slightly
     * exceeds 1 before the coercion.
     */
    private fun calcNormalizedRms(buffer: ShortArray, length: Int): Float {
        if (length <= 0) return 0f
        var sum = 0.0
        for (i in 0 until length) {
            val v = buffer[i].toDouble()
            sum += v * v
        }
        val rms = sqrt(sum / length)
        val norm = (rms / Short.MAX_VALUE).toFloat()
        return norm.coerceIn(0f, 1f)
    }

    /**
     * Each effect sits in its own runCatching, so one that is unavailable or throws does not stop
     * the others; create may also return null, leaving that field unset.
     */
    private fun attachSystemEffects(sessionId: Int) {
        runCatching {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) }
            }
        }
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sessionId)?.apply { setEnabled(true) }
            }
        }
        runCatching {
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId)?.apply { setEnabled(true) }
            }
        }
    }

    /**
     * Every release is wrapped separately so one throwing call does not skip the rest, and nulling
     * the fields makes repeated calls no-ops.
     */
    private fun releaseQuiet() {
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        runCatching { noiseSuppressor?.release() }
        runCatching { aec?.release() }
        runCatching { agc?.release() }
        noiseSuppressor = null; aec = null; agc = null
        runCatching { reducer?.release() }
        reducer = null
        runCatching { wavWriter?.close() }
        wavWriter = null
    }

    /**
     * 按模式构建降噪器。对 RNNOISE/DFN：若后端不可用，返回透传实现并附带原因说明。
     */
    private fun buildReducer(mode: NoiseMode): NoiseProcessor {
        return when (mode) {
            // SYSTEM uses passthrough in software because its processing comes from the platform
            // effects attached to the VOICE_COMMUNICATION session.
            NoiseMode.NONE, NoiseMode.SYSTEM -> PassthroughProcessor()
            NoiseMode.RNNOISE -> if (Rnnoise.isAvailable) {
                RnnoiseProcessor()
            } else {
                PassthroughProcessor(
                    "未集成 librnnoise_jni.so，本次录音为透传",
                )
            }
            NoiseMode.DEEPFILTERNET -> if (DeepFilterNet.isAvailable) {
                DeepFilterNetProcessor()
            } else {
                PassthroughProcessor(
                    "未集成 android-deepfilternet Maven 依赖，本次录音为透传",
                )
            }
        }
    }

    private fun clampToShort(v: Float): Short {
        // Example: 40000f becomes 32767, -40000f becomes -32768, and 1.9f truncates toward zero to
        // 1; Kotlin converts NaN to 0.
        val clamped = if (v > Short.MAX_VALUE) Short.MAX_VALUE.toInt()
        else if (v < Short.MIN_VALUE) Short.MIN_VALUE.toInt() else v.toInt()
        return clamped.toShort()
    }
}
