package com.lorbezo.ai.util.pag

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.ui.effects.VideoEffectRenderPlan
import com.lorbezo.ai.util.LogUtil
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.libpag.PAGComposition
import org.libpag.PAGPlayer
import org.libpag.PAGScaleMode
import org.libpag.PAGSurface

/**
 * 把录制视频与 PAG 叠加层合成为 MP4：MediaCodec 解码视频帧，按删除区间压缩时间轴，
 * 在每帧上叠加该时刻的 PAG 画面后重新编码为 H.264；音频按同一时间轴处理（有背景音乐时
 * 经 TimelineAudioMixer 混音重编码，否则直接搬运压缩帧），最后由 MediaMuxer 写出。
 * 有封面时片头先显示封面 [COVER_INTRO_US]，音频在这段时间静音。
 */
object NewDealPagUtil {

    private const val TAG = "NewDealPagUtil"
    private const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val COVER_INTRO_US = 800_000L
    private const val DEFAULT_FRAME_RATE = 30
    private const val DEFAULT_SAMPLE_RATE = 44_100
    private const val DEFAULT_BGM_VOLUME = 0.5f
    private const val TIMEOUT_US = 10_000L
    /** 视频阶段占总进度的 0..90，音频阶段 90..99，完成时由 onSuccess 表示。 */
    private const val VIDEO_PROGRESS_MAX = 90

    /** 合成任务逐个执行，避免多路编解码器同时占用。 */
    private val composeExecutor = Executors.newSingleThreadExecutor()

    interface ComposeCallback {
        fun onStart(totalDurationUs: Long, width: Int, height: Int, fps: Int) {}
        fun onProgress(percent: Int, ptsUs: Long) {}
        fun onSuccess(outputPath: String)
        fun onError(message: String, throwable: Throwable?)
    }

    /**
     * 探测点：输出时间轴上的某个时刻（通常是字幕开始处），合成到这里时记录 PAG 画面是否有内容。
     */
    data class PagTextureProbePoint(
        val timeUs: Long,
        val description: String
    )

    /**
     * 异步合成，结果通过 [callback] 回调（在合成线程上）。
     *
     * @param bgmPath 背景音乐文件路径，null 表示不加背景音乐
     * @param deletedSubtitles 被删除的字幕，其时间区间（毫秒）从成片中剪掉
     * @param hasCover 片头是否先显示封面 [coverPath]
     * @param needAudio 源视频没有音轨时是否补一条静音音轨（便于后续拼接）
     * @param exportDir 诊断日志目录，null 时不写日志
     * @param renderPlan 人脸跟随等需要按源视频时间驱动的特效
     */
    fun doCompose(
        inputPath: String,
        outputFilePath: String,
        composition: PAGComposition,
        bgmPath: String? = null,
        bgmVolume: Float = DEFAULT_BGM_VOLUME,
        deletedSubtitles: List<SubtitleInfo> = emptyList(),
        hasCover: Boolean = false,
        coverPath: String? = null,
        needAudio: Boolean = false,
        callback: ComposeCallback? = null,
        exportDir: File? = null,
        styleId: Int = 0,
        originalSubtitles: List<SubtitleInfo> = emptyList(),
        compositionSubtitles: List<SubtitleInfo> = emptyList(),
        compositionEffects: List<SubtitleInfo> = emptyList(),
        renderPlan: VideoEffectRenderPlan? = null,
    ) {
        composeExecutor.execute {
            val diagnostics = PagComposeDiagnosticLogger.create(exportDir)
            val subtitleDiagnostics = SubtitleTimelineDiagnosticLogger.create(exportDir)
            try {
                subtitleDiagnostics?.log("COMPOSE_INPUT", "input=$inputPath, output=$outputFilePath, styleId=$styleId")
                subtitleDiagnostics?.logSubtitles("ORIGINAL", originalSubtitles)
                subtitleDiagnostics?.logSubtitles("COMPOSITION", compositionSubtitles)
                subtitleDiagnostics?.logSubtitles("EFFECTS", compositionEffects)
                subtitleDiagnostics?.logSubtitles("DELETED", deletedSubtitles)
                val job = ComposeJob(
                    inputPath = inputPath,
                    outputPath = outputFilePath,
                    composition = composition,
                    bgmPath = bgmPath?.takeIf { File(it).isFile },
                    bgmVolume = bgmVolume,
                    deletedRangesMs = deletedSubtitles.map { it.start_time to it.end_time },
                    coverBitmap = if (hasCover) loadCover(coverPath) else null,
                    needAudio = needAudio,
                    probePoints = compositionSubtitles.mapIndexed { index, subtitle ->
                        PagTextureProbePoint(subtitle.start_time * 1000L, "subtitle#$index(${subtitle.pag_name})")
                    },
                    renderPlan = renderPlan,
                    callback = callback,
                    diagnostics = diagnostics,
                )
                job.run()
                diagnostics?.log("FINALIZE", "output=$outputFilePath, size=${File(outputFilePath).length()}")
                callback?.onSuccess(outputFilePath)
            } catch (t: Throwable) {
                LogUtil.e(TAG, "compose failed: ${t.message}", t)
                diagnostics?.error("COMPOSE_ERROR", t)
                runCatching { File(outputFilePath).delete() }
                callback?.onError(t.message ?: "视频合成失败", t)
            } finally {
                subtitleDiagnostics?.close()
                diagnostics?.close()
            }
        }
    }

    private fun loadCover(coverPath: String?): Bitmap? {
        if (coverPath.isNullOrEmpty() || !File(coverPath).isFile) return null
        return BitmapFactory.decodeFile(coverPath)
    }

    private class ComposeJob(
        val inputPath: String,
        val outputPath: String,
        val composition: PAGComposition,
        val bgmPath: String?,
        val bgmVolume: Float,
        val deletedRangesMs: List<Pair<Long, Long>>,
        val coverBitmap: Bitmap?,
        val needAudio: Boolean,
        val probePoints: List<PagTextureProbePoint>,
        val renderPlan: VideoEffectRenderPlan?,
        val callback: ComposeCallback?,
        val diagnostics: PagComposeDiagnosticLogger?,
    ) {
        private val logEvent: (String, String) -> Unit = ComposeDiagnosticsLogger(diagnostics)
        private val muxerStarted = Ref.BooleanRef()
        private val videoTrackIndex = Ref.IntRef().apply { element = -1 }
        private val audioTrackIndex = Ref.IntRef().apply { element = -1 }
        private val onMuxerState: (Boolean, Int, Int) -> Unit =
            MuxerStateUpdate(muxerStarted, videoTrackIndex, audioTrackIndex)
        private val lastProgressPercent = Ref.IntRef().apply { element = -1 }

        fun run() {
            File(outputPath).parentFile?.mkdirs()
            val videoExtractor = MediaExtractor()
            val audioExtractor = MediaExtractor()
            var bgmExtractor: MediaExtractor? = null
            var decoder: MediaCodec? = null
            var encoder: MediaCodec? = null
            var preparedAudio: TimelineAudioMixer.PreparedAudioEncoder? = null
            var muxer: MediaMuxer? = null
            var pagSurface: PAGSurface? = null
            val pagPlayer = PAGPlayer()
            try {
                videoExtractor.setDataSource(inputPath)
                val videoTrack = selectTrack(videoExtractor, "video/")
                require(videoTrack >= 0) { "输入文件没有视频轨: $inputPath" }
                videoExtractor.selectTrack(videoTrack)
                val inputFormat = videoExtractor.getTrackFormat(videoTrack)
                val rotation = if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) inputFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
                val codedWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
                val codedHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                val swapSides = rotation == 90 || rotation == 270
                // 输出按显示方向编码，宽高取偶数
                val outWidth = ((if (swapSides) codedHeight else codedWidth) / 2) * 2
                val outHeight = ((if (swapSides) codedWidth else codedHeight) / 2) * 2
                val fps = if (inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE).takeIf { it > 0 } ?: DEFAULT_FRAME_RATE
                } else DEFAULT_FRAME_RATE
                val originalDurationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) inputFormat.getLong(MediaFormat.KEY_DURATION) else 0L
                val movieOriginUs = videoExtractor.sampleTime.coerceAtLeast(0L)
                val mapper = MediaTimelineMapper.create(movieOriginUs, originalDurationUs, deletedRangesMs)
                val leadInUs = if (coverBitmap != null) COVER_INTRO_US else 0L
                val totalDurationUs = leadInUs + mapper.compressedDurationUs.coerceAtLeast(0L)
                logEvent(
                    "COMPOSE_START",
                    "input=$inputPath, coded=${codedWidth}x$codedHeight, rotation=$rotation, out=${outWidth}x$outHeight, fps=$fps, " +
                        "originUs=$movieOriginUs, durationUs=$originalDurationUs, compressedUs=${mapper.compressedDurationUs}, " +
                        "deleted=${mapper.deletedRangesUs}, leadInUs=$leadInUs, bgm=$bgmPath, needAudio=$needAudio"
                )
                callback?.onStart(totalDurationUs, outWidth, outHeight, fps)

                // 音频来源：源音轨（混音或直接搬运），或补静音
                audioExtractor.setDataSource(inputPath)
                val audioTrack = selectTrack(audioExtractor, "audio/")
                val audioFormat = if (audioTrack >= 0) audioExtractor.getTrackFormat(audioTrack) else null
                val sampleRate = audioFormat?.takeIf { it.containsKey(MediaFormat.KEY_SAMPLE_RATE) }
                    ?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: DEFAULT_SAMPLE_RATE
                var bgmTrack = -1
                if (audioTrack >= 0 && bgmPath != null) {
                    bgmExtractor = MediaExtractor().apply { setDataSource(bgmPath) }
                    bgmTrack = selectTrack(bgmExtractor, "audio/")
                }
                val mixBgm = audioTrack >= 0 && bgmTrack >= 0
                if (mixBgm || (audioTrack < 0 && needAudio)) {
                    preparedAudio = TimelineAudioMixer.prepareEncoder(sampleRate)
                }
                val muxerAudioFormat = when {
                    preparedAudio != null -> preparedAudio.outputFormat
                    audioTrack >= 0 -> audioFormat
                    else -> null
                }

                muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                decoder = MediaCodec.createDecoderByType(requireNotNull(inputFormat.getString(MediaFormat.KEY_MIME)))
                inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                decoder.configure(inputFormat, null, null, 0)
                decoder.start()
                encoder = MediaCodec.createEncoderByType(VIDEO_MIME)
                val encodeFormat = MediaFormat.createVideoFormat(VIDEO_MIME, outWidth, outHeight).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, (outWidth.toLong() * outHeight * fps / 8).coerceIn(2_000_000L, 16_000_000L).toInt())
                    setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.start()

                pagSurface = PAGSurface.MakeOffscreen(outWidth, outHeight)
                pagPlayer.setSurface(pagSurface)
                pagPlayer.setComposition(composition)
                pagPlayer.setScaleMode(PAGScaleMode.Stretch)

                val writer = VideoWriter(encoder, muxer, muxerAudioFormat, outWidth, outHeight)
                val renderer = FrameRenderer(
                    outWidth, outHeight, rotation, pagPlayer, pagSurface, composition.duration(), renderPlan,
                    probePoints.sortedWith(PagTextureProbeTimeComparator<Unit>())
                )
                logEvent("PAG_TEXTURE_PROBE_PLAN", renderer.probes.joinToString(", ", transform = PagTextureProbeDescription))

                // 片头封面
                if (coverBitmap != null) {
                    val coverFrame = renderer.coverFrame(coverBitmap)
                    val frameUs = 1_000_000L / fps
                    var ptsUs = 0L
                    while (ptsUs < leadInUs) {
                        writer.encodeFrame(coverFrame, ptsUs)
                        ptsUs += frameUs
                    }
                }

                decodeVideo(videoExtractor, decoder, mapper, leadInUs, renderer, writer, totalDurationUs)
                writer.finish()
                logEvent("VIDEO_SUMMARY", "frames=${writer.frameCount}, droppedFrames=${renderer.droppedFrames}, lastPtsUs=${writer.lastPtsUs}")
                val videoEndUs = writer.lastPtsUs + 1_000_000L / fps

                when {
                    mixBgm -> {
                        audioExtractor.selectTrack(audioTrack)
                        bgmExtractor!!.selectTrack(bgmTrack)
                        TimelineAudioMixer.process(
                            sourceExtractor = audioExtractor,
                            sourceTrack = audioTrack,
                            bgmExtractor = bgmExtractor,
                            bgmTrack = bgmTrack,
                            muxer = muxer,
                            outputTrack = audioTrackIndex.element,
                            targetDurationUs = videoEndUs,
                            leadingSilenceUs = leadInUs,
                            sampleRate = sampleRate,
                            bgmVolume = bgmVolume,
                            timelineMapper = mapper,
                            preparedEncoder = preparedAudio!!,
                            diagnostics = logEvent,
                            progressCallback = ProgressReporterOne(lastProgressPercent, callback),
                        )
                        preparedAudio = null
                    }
                    audioTrack >= 0 -> copyAudio(audioExtractor, audioTrack, muxer, mapper, leadInUs, videoEndUs, ProgressReporterTwo(lastProgressPercent, callback))
                    preparedAudio != null -> {
                        writeSilence(preparedAudio, muxer, sampleRate, videoEndUs, ProgressReporterThree(lastProgressPercent, callback))
                        preparedAudio = null
                    }
                }
                muxer.stop()
                logEvent("SUMMARY", "output=$outputPath, durationUs=$videoEndUs, audio=${if (mixBgm) "mix" else if (audioTrack >= 0) "copy" else if (muxerAudioFormat != null) "silence" else "none"}")
            } finally {
                runCatching { decoder?.stop() }
                runCatching { decoder?.release() }
                runCatching { encoder?.stop() }
                runCatching { encoder?.release() }
                preparedAudio?.close()
                runCatching { muxer?.release() }
                runCatching { videoExtractor.release() }
                runCatching { audioExtractor.release() }
                runCatching { bgmExtractor?.release() }
                runCatching { pagPlayer.release() }
                runCatching { pagSurface?.release() }
            }
        }

        private fun decodeVideo(
            extractor: MediaExtractor,
            decoder: MediaCodec,
            mapper: MediaTimelineMapper,
            leadInUs: Long,
            renderer: FrameRenderer,
            writer: VideoWriter,
            totalDurationUs: Long,
        ) {
            val info = MediaCodec.BufferInfo()
            val clock = VideoClockSelector()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = requireNotNull(decoder.getInputBuffer(inIndex))
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex < 0) continue
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                if (info.size <= 0) {
                    decoder.releaseOutputBuffer(outIndex, false)
                    continue
                }
                val image = decoder.getOutputImage(outIndex)
                if (image == null) {
                    decoder.releaseOutputBuffer(outIndex, false)
                    continue
                }
                // 解码器时间戳与图像时间戳（纳秒）二选一，锁定后保持一致
                val decision = clock.choose(info.presentationTimeUs, image.timestamp / 1000L)
                if (decision.justLocked) logEvent("VIDEO_CLOCK", "source=${decision.source}, offsetUs=${decision.surfaceOffsetUs}")
                val mappedUs = mapper.mapRawPtsUs(decision.rawPtsUs)
                if (mappedUs == null) {
                    // 落在删除区间内的帧不输出
                    renderer.droppedFrames++
                    image.close()
                    decoder.releaseOutputBuffer(outIndex, false)
                    continue
                }
                val frame = renderer.videoFrame(image, sourceTimeMs = (decision.rawPtsUs - mapper.movieOriginUs) / 1000L, pagTimeUs = mappedUs)
                image.close()
                decoder.releaseOutputBuffer(outIndex, false)
                renderer.probe(mappedUs)?.let { logEvent("PAG_TEXTURE_PROBE", it) }
                val outputPtsUs = leadInUs + mappedUs
                writer.encodeFrame(frame, outputPtsUs)
                if (totalDurationUs > 0L) {
                    val percent = (outputPtsUs * VIDEO_PROGRESS_MAX / totalDurationUs).toInt().coerceIn(0, VIDEO_PROGRESS_MAX)
                    if (percent != lastProgressPercent.element) {
                        lastProgressPercent.element = percent
                        callback?.onProgress(percent, outputPtsUs)
                    }
                }
            }
        }

        /**
         * 没有背景音乐时原样搬运源音频的压缩帧，时间按同一时间轴压缩并后移片头时长。
         */
        private fun copyAudio(
            extractor: MediaExtractor,
            track: Int,
            muxer: MediaMuxer,
            mapper: MediaTimelineMapper,
            leadInUs: Long,
            endUs: Long,
            progress: (Int) -> Unit,
        ) {
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val maxSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 256 * 1024
            val buffer = ByteBuffer.allocate(max(maxSize, 64 * 1024))
            val info = MediaCodec.BufferInfo()
            var lastPtsUs = -1L
            var written = 0
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val mappedUs = mapper.mapRawPtsUs(extractor.sampleTime)
                if (mappedUs != null && leadInUs + mappedUs < endUs) {
                    var ptsUs = leadInUs + mappedUs
                    if (ptsUs <= lastPtsUs) ptsUs = lastPtsUs + 1
                    info.set(0, size, ptsUs, if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(audioTrackIndex.element, buffer, info)
                    lastPtsUs = ptsUs
                    written++
                    progress((ptsUs * 100 / endUs.coerceAtLeast(1L)).toInt())
                }
                extractor.advance()
            }
            logEvent("AUDIO_SUMMARY", "mode=copy, samples=$written, lastPtsUs=$lastPtsUs")
        }

        /**
         * 源视频没有音轨且要求带音频时，写一条与视频等长的静音 AAC。
         */
        private fun writeSilence(
            prepared: TimelineAudioMixer.PreparedAudioEncoder,
            muxer: MediaMuxer,
            sampleRate: Int,
            endUs: Long,
            progress: (Int) -> Unit,
        ) {
            val encoder = prepared.encoder
            val info = MediaCodec.BufferInfo()
            val totalFrames = endUs * sampleRate / 1_000_000L
            var queuedFrames = 0L
            var inputDone = false
            var lastPtsUs = -1L
            try {
                while (true) {
                    if (!inputDone) {
                        val inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                        if (inIndex >= 0) {
                            val buffer = requireNotNull(encoder.getInputBuffer(inIndex))
                            buffer.clear()
                            val frames = minOf((buffer.remaining() / 4).toLong(), 1024L, totalFrames - queuedFrames).toInt()
                            val ptsUs = queuedFrames * 1_000_000L / sampleRate
                            if (frames <= 0) {
                                encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                buffer.put(ByteArray(frames * 4))
                                encoder.queueInputBuffer(inIndex, 0, frames * 4, ptsUs, 0)
                                queuedFrames += frames
                                progress((queuedFrames * 100 / totalFrames.coerceAtLeast(1L)).toInt())
                            }
                        }
                    }
                    val outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (outIndex < 0) continue
                    val encoded = encoder.getOutputBuffer(outIndex)
                    if (encoded != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (info.presentationTimeUs <= lastPtsUs) info.presentationTimeUs = lastPtsUs + 1
                        encoded.position(info.offset)
                        encoded.limit(info.offset + info.size)
                        muxer.writeSampleData(audioTrackIndex.element, encoded, info)
                        lastPtsUs = info.presentationTimeUs
                    }
                    encoder.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
                logEvent("AUDIO_SUMMARY", "mode=silence, frames=$queuedFrames, lastPtsUs=$lastPtsUs")
            } finally {
                prepared.close()
            }
        }

        /**
         * 编码合成后的帧并写入 muxer；编码器给出格式时加入视频轨（和音轨）并启动 muxer。
         */
        private inner class VideoWriter(
            private val encoder: MediaCodec,
            private val muxer: MediaMuxer,
            private val audioFormat: MediaFormat?,
            private val width: Int,
            private val height: Int,
        ) {
            private val info = MediaCodec.BufferInfo()
            private val pixels = IntArray(width * height)
            var frameCount = 0
                private set
            var lastPtsUs = -1L
                private set

            fun encodeFrame(frame: Bitmap, ptsUs: Long) {
                // 输出时间戳必须递增
                val pts = if (ptsUs <= lastPtsUs) lastPtsUs + 1 else ptsUs
                frame.getPixels(pixels, 0, width, 0, 0, width, height)
                var inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                while (inIndex < 0) {
                    drain(false)
                    inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                }
                val capacity = encoder.getInputBuffer(inIndex)?.capacity() ?: (width * height * 3 / 2)
                val image = requireNotNull(encoder.getInputImage(inIndex)) { "编码器不支持 YUV420 图像输入" }
                writeArgbToYuv(pixels, width, height, image)
                encoder.queueInputBuffer(inIndex, 0, capacity, pts, 0)
                lastPtsUs = pts
                frameCount++
                drain(false)
            }

            fun finish() {
                var inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                while (inIndex < 0) {
                    drain(false)
                    inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                }
                encoder.queueInputBuffer(inIndex, 0, 0, max(lastPtsUs, 0L), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
                require(frameCount > 0 && muxerStarted.element) { "没有可输出的视频帧" }
            }

            private fun drain(untilEos: Boolean) {
                // 等待结束标记最多 10 秒
                val deadline = System.nanoTime() + 10_000_000_000L
                while (true) {
                    val outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    when {
                        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            if (!untilEos) return
                            check(System.nanoTime() < deadline) { "视频编码器结束超时" }
                        }
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val videoIndex = muxer.addTrack(encoder.outputFormat)
                            val audioIndex = audioFormat?.let { muxer.addTrack(it) } ?: -1
                            muxer.start()
                            onMuxerState(true, videoIndex, audioIndex)
                            logEvent("MUXER_START", "video=$videoIndex, audio=$audioIndex, format=${encoder.outputFormat}")
                        }
                        outIndex >= 0 -> {
                            val encoded = encoder.getOutputBuffer(outIndex)
                            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0
                            if (encoded != null && info.size > 0 && muxerStarted.element) {
                                encoded.position(info.offset)
                                encoded.limit(info.offset + info.size)
                                muxer.writeSampleData(videoTrackIndex.element, encoded, info)
                            }
                            encoder.releaseOutputBuffer(outIndex, false)
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                        }
                    }
                }
            }
        }
    }

    /**
     * 把解码出的 YUV 图像转成显示方向的位图，并叠加对应时刻的 PAG 画面。
     */
    private class FrameRenderer(
        private val width: Int,
        private val height: Int,
        private val rotation: Int,
        private val player: PAGPlayer,
        private val surface: PAGSurface?,
        private val compositionDurationUs: Long,
        private val renderPlan: VideoEffectRenderPlan?,
        val probes: List<PagTextureProbePoint>,
    ) {
        private val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private val overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(output)
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private var decoded: Bitmap? = null
        private var decodedPixels = IntArray(0)
        private var nextProbe = 0
        private var overlayDrawn = false
        var droppedFrames = 0

        fun coverFrame(cover: Bitmap): Bitmap {
            // 封面按画面填满居中裁切
            canvas.drawColor(Color.BLACK)
            val scale = max(width.toFloat() / cover.width, height.toFloat() / cover.height)
            val drawW = cover.width * scale
            val drawH = cover.height * scale
            val left = (width - drawW) / 2f
            val top = (height - drawH) / 2f
            canvas.drawBitmap(cover, null, RectF(left, top, left + drawW, top + drawH), paint)
            return output
        }

        fun videoFrame(image: Image, sourceTimeMs: Long, pagTimeUs: Long): Bitmap {
            val crop = image.cropRect
            val frameW = crop.width()
            val frameH = crop.height()
            if (decoded?.width != frameW || decoded?.height != frameH) {
                decoded = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
                decodedPixels = IntArray(frameW * frameH)
            }
            val frame = decoded!!
            readYuvToArgb(image, decodedPixels)
            frame.setPixels(decodedPixels, 0, frameW, 0, 0, frameW, frameH)
            // 按旋转角度画到显示方向的输出画布上
            canvas.drawColor(Color.BLACK)
            val matrix = Matrix().apply {
                postRotate(rotation.toFloat(), frameW / 2f, frameH / 2f)
                val bounds = RectF(0f, 0f, frameW.toFloat(), frameH.toFloat()).also { mapRect(it) }
                postTranslate(-bounds.left, -bounds.top)
                postScale(width / bounds.width(), height / bounds.height())
            }
            canvas.drawBitmap(frame, matrix, paint)

            overlayDrawn = false
            // PAG 在压缩后的时间轴上；超出合成时长的部分没有图层
            if (surface != null && compositionDurationUs > 0L && pagTimeUs < compositionDurationUs) {
                // 人脸跟随特效按源视频时间定位
                renderPlan?.onRenderFrame(sourceTimeMs)
                player.setProgress(pagTimeUs.toDouble() / compositionDurationUs)
                player.flush()
                if (surface.copyPixelsTo(overlay)) {
                    canvas.drawBitmap(overlay, 0f, 0f, null)
                    overlayDrawn = true
                }
            }
            return output
        }

        /**
         * 输出时间经过下一个探测点时，统计当前叠加层的非透明像素，返回日志内容。
         */
        fun probe(pagTimeUs: Long): String? {
            if (nextProbe >= probes.size || pagTimeUs < probes[nextProbe].timeUs) return null
            val point = probes[nextProbe]
            while (nextProbe < probes.size && probes[nextProbe].timeUs <= pagTimeUs) nextProbe++
            var opaque = 0
            var sampled = 0
            if (overlayDrawn) {
                val step = max(1, minOf(width, height) / 64)
                var y = 0
                while (y < height) {
                    var x = 0
                    while (x < width) {
                        sampled++
                        if (Color.alpha(overlay.getPixel(x, y)) > 0) opaque++
                        x += step
                    }
                    y += step
                }
            }
            return "timeUs=$pagTimeUs, point=${point.description}@${point.timeUs}, drawn=$overlayDrawn, opaqueSamples=$opaque/$sampled"
        }
    }

    private fun selectTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) return i
        }
        return -1
    }

    /**
     * YUV_420_888 → ARGB（BT.601 有限范围），按各平面的行跨度与像素跨度读取，只取裁剪区域。
     */
    private fun readYuvToArgb(image: Image, out: IntArray) {
        val crop: Rect = image.cropRect
        val planes = image.planes
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val yRowStride = planes[0].rowStride
        val yPixelStride = planes[0].pixelStride
        val uRowStride = planes[1].rowStride
        val uPixelStride = planes[1].pixelStride
        val vRowStride = planes[2].rowStride
        val vPixelStride = planes[2].pixelStride
        val w = crop.width()
        val h = crop.height()
        for (row in 0 until h) {
            val y0 = crop.top + row
            val uvRow = y0 / 2
            for (col in 0 until w) {
                val x0 = crop.left + col
                val y = (yBuffer.get(y0 * yRowStride + x0 * yPixelStride).toInt() and 0xFF) - 16
                val u = (uBuffer.get(uvRow * uRowStride + (x0 / 2) * uPixelStride).toInt() and 0xFF) - 128
                val v = (vBuffer.get(uvRow * vRowStride + (x0 / 2) * vPixelStride).toInt() and 0xFF) - 128
                val c = 298 * y.coerceAtLeast(0)
                val r = ((c + 409 * v + 128) shr 8).coerceIn(0, 255)
                val g = ((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                val b = ((c + 516 * u + 128) shr 8).coerceIn(0, 255)
                out[row * w + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }

    /**
     * ARGB → 编码器输入的 YUV_420_888 图像（BT.601 有限范围），色度取每 2x2 块左上像素。
     */
    private fun writeArgbToYuv(argb: IntArray, width: Int, height: Int, image: Image) {
        val planes = image.planes
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val yRowStride = planes[0].rowStride
        val yPixelStride = planes[0].pixelStride
        val uRowStride = planes[1].rowStride
        val uPixelStride = planes[1].pixelStride
        val vRowStride = planes[2].rowStride
        val vPixelStride = planes[2].pixelStride
        val w = minOf(width, image.width)
        val h = minOf(height, image.height)
        for (row in 0 until h) {
            for (col in 0 until w) {
                val color = argb[row * width + col]
                val r = (color shr 16) and 0xFF
                val g = (color shr 8) and 0xFF
                val b = color and 0xFF
                yBuffer.put(row * yRowStride + col * yPixelStride, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                if (row % 2 == 0 && col % 2 == 0) {
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    uBuffer.put((row / 2) * uRowStride + (col / 2) * uPixelStride, u.toByte())
                    vBuffer.put((row / 2) * vRowStride + (col / 2) * vPixelStride, v.toByte())
                }
            }
        }
    }
}
