/*
 * Samples a video at a fixed interval and runs a face detector on each downscaled frame. The
 * largest face's landmarks become a time-ordered list of normalized focus frames, each smoothed
 * against the last frame that was kept. analyze first tries an FFmpeg path that writes JPEG frames
 * into a per-call cache directory. If that path throws, it switches to MediaMetadataRetriever,
 * which grabs one scaled bitmap per timestamp. Both paths swap dimensions for rotation, shrink to
 * a 320-pixel long edge, choose the interval from the duration and report progress from 0 to 100.
 * Frames where no usable face is found are dropped, not stored.
 */
package com.lorbezo.ai.ui.effects

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.evnenex.gpupixel.GPUPixelFaceDetector
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * The context supplies the cache directory for extracted frames and is passed to each detector
 * instance.
 */
class VideoFaceTrackAnalyzer(private val context: Context) {

    fun analyze(
        videoPath: String,
        onProgress: (Int) -> Unit = {},
    ): FaceTrack {
        // runCatching catches anything the FFmpeg path throws, including its own error() calls. If
        // that path fails partway through, the fallback starts over and progress can drop back to
        // low values.
        return runCatching { analyzeWithFfmpeg(videoPath, onProgress) }
            .onFailure { error ->
                Log.w(TAG, "FFmpeg 人脸抽帧失败，回退缩略图抽帧: ${error.message}")
            }
            .getOrElse { analyzeWithRetriever(videoPath, onProgress) }
    }

    private fun analyzeWithFfmpeg(
        videoPath: String,
        onProgress: (Int) -> Unit,
    ): FaceTrack {
        val metadata = readMetadata(videoPath)
        // For 90 or 270 degree rotation, width and height are swapped so the sample size and the
        // reported video size describe the displayed orientation.
        val frameWidth = if (metadata.rotation == 90 || metadata.rotation == 270) {
            metadata.height
        } else {
            metadata.width
        }
        val frameHeight = if (metadata.rotation == 90 || metadata.rotation == 270) {
            metadata.width
        } else {
            metadata.height
        }
        // Example: a 1920x1080 frame scales by 320/1920 to 320x180.
        val (sampleWidth, sampleHeight) = scaledSize(frameWidth, frameHeight, ANALYSIS_LONG_EDGE)
        val sampleIntervalMs = sampleIntervalMs(metadata.durationMs)
        // The nanoTime suffix gives each call its own directory, and the finally block removes it.
        val sampleDir = File(context.cacheDir, "face_track_${System.nanoTime()}").apply { mkdirs() }

        return try {
            // The zero-padded counter starts at 000001, so sorting by name gives frame order.
            val outputPattern = File(sampleDir, "%06d.jpg").absolutePath
            val command = buildString {
                append("-hide_banner -loglevel error -y ")
                append("-i ${ffmpegQuote(videoPath)} ")
                append("-an -sn ")
                // The fps filter emits one frame per interval. A 250 ms interval gives
                // fps=1000/250, which is 4 frames per second. Audio and subtitle streams are
                // dropped with -an -sn.
                append("-vf \"fps=1000/$sampleIntervalMs,scale=$sampleWidth:$sampleHeight:flags=fast_bilinear\" ")
                append("-q:v 4 ")
                append(ffmpegQuote(outputPattern))
            }
            val session = FFmpegKit.execute(command)
            if (!ReturnCode.isSuccess(session.returnCode)) {
                error("FFmpeg 抽帧失败: ${session.returnCode}")
            }

            // Lexical sorting matches numeric order because every name has the same six-digit
            // width.
            val frameFiles = sampleDir.listFiles { file ->
                file.isFile && file.extension.equals("jpg", ignoreCase = true)
            }?.sortedBy { it.name }.orEmpty()
            if (frameFiles.isEmpty()) error("FFmpeg 未输出分析帧")

            val detector = GPUPixelFaceDetector(context)
            val frames = mutableListOf<FaceFocusFrame>()
            var previous: FaceFocusFrame? = null
            detector.use {
                frameFiles.forEachIndexed { index, file ->
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap != null) {
                        try {
                            // The timestamp is inferred from the file's position, not read from
                            // the video. For example, index 3 at 250 ms gives 750 ms.
                            val timeMs = index * sampleIntervalMs
                            val landmarks = it.detectLargestFace(bitmap)
                            val frame = toFocusFrame(
                                timeMs = timeMs,
                                width = bitmap.width,
                                height = bitmap.height,
                                landmarks = landmarks,
                            )
                            if (frame != null) {
                                val smooth = smooth(previous, frame)
                                frames += smooth
                                previous = smooth
                            }
                        } finally {
                            // Recycling in finally frees the bitmap's pixels even when detection
                            // throws.
                            bitmap.recycle()
                        }
                    }
                    // Example: with 40 files, index 9 reports 10*100/40 = 25. Undecodable files
                    // still advance progress.
                    onProgress(((index + 1) * 100L / frameFiles.size.coerceAtLeast(1)).toInt().coerceIn(0, 100))
                }
            }
            FaceTrack(
                videoWidth = frameWidth,
                videoHeight = frameHeight,
                durationMs = metadata.durationMs,
                frames = frames,
            )
        } finally {
            // Extracted frames are deleted on both success and failure.
            sampleDir.deleteRecursively()
        }
    }

    private fun analyzeWithRetriever(
        videoPath: String,
        onProgress: (Int) -> Unit,
    ): FaceTrack {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val durationMs = retriever.metadataLong(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val width = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rotation = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val frameWidth = if (rotation == 90 || rotation == 270) height else width
            val frameHeight = if (rotation == 90 || rotation == 270) width else height
            // This throws IllegalArgumentException. Because this is the fallback path, the
            // exception is not caught by analyze and reaches the caller.
            require(durationMs > 0L && frameWidth > 0 && frameHeight > 0) { "无法读取视频尺寸或时长" }

            val (sampleWidth, sampleHeight) = scaledSize(frameWidth, frameHeight, ANALYSIS_LONG_EDGE)
            val sampleIntervalMs = sampleIntervalMs(durationMs)
            // The loop includes timeMs equal to durationMs. A 10,000 ms video at 250 ms steps
            // therefore visits 0 through 10,000, which is 41 steps.
            val totalSteps = (durationMs / sampleIntervalMs + 1).coerceAtLeast(1)
            val detector = GPUPixelFaceDetector(context)
            val frames = mutableListOf<FaceFocusFrame>()
            var previous: FaceFocusFrame? = null

            detector.use {
                var index = 0L
                var timeMs = 0L
                while (timeMs <= durationMs) {
                    // The time is converted from milliseconds to microseconds. OPTION_CLOSEST asks
                    // for the frame nearest that time, not the nearest sync frame.
                    val bitmap = retriever.getScaledFrameAtTime(
                        timeMs * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        sampleWidth,
                        sampleHeight,
                    )
                    if (bitmap != null) {
                        try {
                            val landmarks = it.detectLargestFace(bitmap)
                            val frame = toFocusFrame(
                                timeMs = timeMs,
                                width = bitmap.width,
                                height = bitmap.height,
                                landmarks = landmarks,
                            )
                            if (frame != null) {
                                val smooth = smooth(previous, frame)
                                frames += smooth
                                previous = smooth
                            }
                        } finally {
                            bitmap.recycle()
                        }
                    }
                    // index counts null bitmaps too, so the last step reports 100.
                    index++
                    onProgress(((index * 100L) / totalSteps).toInt().coerceIn(0, 100))
                    timeMs += sampleIntervalMs
                }
            }

            return FaceTrack(
                videoWidth = frameWidth,
                videoHeight = frameHeight,
                durationMs = durationMs,
                frames = frames,
            )
        } finally {
            retriever.release()
        }
    }

    private fun smooth(
        previous: FaceFocusFrame?,
        current: FaceFocusFrame,
    ): FaceFocusFrame {
        // previous is the last kept frame, so dropped frames widen the gap. At 250 ms, a kept
        // frame at 0 followed by one at 1000 exceeds 900 and restarts from the raw value, while a
        // gap of 750 is smoothed. timeMs always comes from current.
        if (previous == null || current.timeMs - previous.timeMs > FACE_HOLD_MS) return current
        return current.copy(
            centerX = ema(previous.centerX, current.centerX),
            centerY = ema(previous.centerY, current.centerY),
            radius = ema(previous.radius, current.radius),
            faceCenterX = ema(previous.faceCenterX, current.faceCenterX),
            faceCenterY = ema(previous.faceCenterY, current.faceCenterY),
            faceWidth = ema(previous.faceWidth, current.faceWidth),
            faceHeight = ema(previous.faceHeight, current.faceHeight),
        )
    }

    // Landmarks are interleaved normalized x/y pairs; the focus is derived from their bounding box.
    private fun toFocusFrame(
        timeMs: Long,
        width: Int,
        height: Int,
        landmarks: FloatArray,
    ): FaceFocusFrame? {
        // Twenty floats means at least ten landmark points. With an odd count, the trailing float
        // is skipped by the step-2 loop.
        if (landmarks.size < MIN_LANDMARK_FLOATS || width <= 0 || height <= 0) return null
        var minX = 1f
        var minY = 1f
        var maxX = 0f
        var maxY = 0f
        for (i in 0 until landmarks.size - 1 step 2) {
            val x = landmarks[i].coerceIn(0f, 1f)
            val y = landmarks[i + 1].coerceIn(0f, 1f)
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
        }
        // A zero-width or zero-height box can arise when points are collinear or all clamp to the
        // same edge, and it yields no frame.
        if (maxX <= minX || maxY <= minY) return null

        val faceWidth = maxX - minX
        val faceHeight = maxY - minY
        val shortEdge = min(width, height).coerceAtLeast(1).toFloat()
        // Padded face size in pixels is divided by the frame's short edge. Example at 320x180 with
        // a face 0.2 wide and 0.3 high: 320*0.2*1.25 = 80 and 180*0.3*1.2 = 64.8. The larger
        // value, 80, divided by 180 gives about 0.44, which is inside the 0.12 to 0.52 clamp.
        val radius = max(width * faceWidth * 1.25f, height * faceHeight * 1.2f) / shortEdge
        val faceCenterX = (minX + maxX) * 0.5f
        val faceCenterY = (minY + maxY) * 0.5f
        // centerY moves toward smaller y by 12% of the face height. For example, a face center at
        // 0.5 with height 0.3 gives 0.464.
        return FaceFocusFrame(
            timeMs = timeMs,
            centerX = faceCenterX.coerceIn(0f, 1f),
            centerY = (faceCenterY - faceHeight * 0.12f).coerceIn(0f, 1f),
            radius = radius.coerceIn(0.12f, 0.52f),
            faceCenterX = faceCenterX.coerceIn(0f, 1f),
            faceCenterY = faceCenterY.coerceIn(0f, 1f),
            faceWidth = faceWidth.coerceIn(0f, 1f),
            faceHeight = faceHeight.coerceIn(0f, 1f),
        )
    }

    /**
     * This never upscales and keeps each side at least 2. When the long side already fits, the
     * input size is returned unchanged.
     */
    private fun scaledSize(width: Int, height: Int, longEdge: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= longEdge) return width to height
        val scale = longEdge.toFloat() / longest.toFloat()
        return max(2, (width * scale).toInt()) to max(2, (height * scale).toInt())
    }

    /**
     * Duration is clamped to at least zero. Width, height and rotation are returned raw, before
     * any swap.
     */
    private fun readMetadata(videoPath: String): VideoMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            VideoMetadata(
                durationMs = retriever.metadataLong(MediaMetadataRetriever.METADATA_KEY_DURATION).coerceAtLeast(0L),
                width = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                height = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                rotation = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
            )
        } finally {
            retriever.release()
        }
    }

    /**
     * A missing or unparsable value becomes 0. For rotation, 0 means no dimension swap.
     */
    private fun MediaMetadataRetriever.metadataInt(key: Int): Int =
        extractMetadata(key)?.toIntOrNull() ?: 0

    private fun MediaMetadataRetriever.metadataLong(key: Int): Long =
        extractMetadata(key)?.toLongOrNull() ?: 0L

    // Wraps the value in single quotes, escaping embedded single quotes.
    private fun ffmpegQuote(value: String): String =
        "'${value.replace("'", "'\\''")}'"

    /**
     * Example with alpha 0.42: previous 0.5 and current 0.8 give 0.5 + 0.3*0.42 = 0.626.
     */
    private fun ema(previous: Float, current: Float): Float {
        val alpha = SMOOTHING_ALPHA
        return previous + (current - previous) * alpha
    }

    /**
     * Longer videos use sparser sampling. A 60 s video at 250 ms gives 241 retriever steps, and a
     * 180 s video at 400 ms gives 451.
     */
    private fun sampleIntervalMs(durationMs: Long): Long = when {
        durationMs <= 60_000L -> 250L
        durationMs <= 180_000L -> 400L
        else -> 600L
    }

    private data class VideoMetadata(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val rotation: Int,
    )

    companion object {
        private const val TAG = "VideoFaceTrackAnalyzer"
        private const val ANALYSIS_LONG_EDGE = 320
        private const val MIN_LANDMARK_FLOATS = 20
        /**
         * This is the largest gap between a kept frame and the next one for which smoothing still
         * applies.
         */
        private const val FACE_HOLD_MS = 900L
        /**
         * This is the weight given to the new value in ema. Higher values follow the face faster.
         */
        private const val SMOOTHING_ALPHA = 0.42f
    }
}
