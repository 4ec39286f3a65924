/*
 * Builds PAG effect layers over a video, inserts them into a caller's PAGComposition, and returns
 * a VideoEffectRenderPlan holding the face-tracking controllers, the count of inserted layers and
 * a shared video source that the plan's owner must release. prepareFaceTracking runs first and
 * loads a FaceTrack only when some effect needs one; addVideoEffects then takes that track. For
 * each usable effect, the asset is loaded, its times are converted from milliseconds to
 * microseconds, and it is scaled to cover the video's display size. Normal effects get their
 * editable image layers replaced by clips of the source video. Face-tracking effects first have
 * the radius of their transparent hole measured from an offscreen render of their first frame.
 */
package com.lorbezo.ai.ui.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.libpag.PAGLayer
import org.libpag.PAGMovie
import org.libpag.PAGPlayer
import org.libpag.PAGScaleMode
import org.libpag.PAGSurface
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class VideoEffectsComposer(private val context: Context) {

    companion object {
        private const val TAG = "VideoEffectsComposer"

        // 蒙版透明度阈值：alpha 大于此值视为蒙版区域
        private const val MASK_ALPHA_THRESHOLD = 12

        // 采样缩放后的最大边长
        private const val MAX_SAMPLE_EDGE = 512

        // 连续 alpha>阈值 的像素数达到此值即判定扫到蒙版
        private const val REQUIRED_MASK_PIXELS = 2

        // 采样失败时按短边比例兜底的孔半径
        private const val FALLBACK_HOLE_RADIUS_FRACTION = 1f / 9f
    }

    private val appContext = context.applicationContext
    private val faceEffectManager = VideoEffectManager(appContext)

    suspend fun prepareFaceTracking(
        videoPath: String,
        effects: List<SubtitleInfo>,
        onProgress: (Int) -> Unit = {},
    ): FaceTrack? {
        val hasFaceEffect = effects.any { VideoEffectTypes.isFaceTrackingEffect(it) }
        if (!hasFaceEffect) return null
        // Any exception from preload is logged and becomes null, and a track with no frames is
        // also returned as null, so callers get null for every "no tracking" case.
        return runCatching { faceEffectManager.preload(videoPath, onProgress) }
            .onFailure { LogUtil.e(TAG, "prepareFaceTracking failed: ${it.message}") }
            .getOrNull()
            ?.takeIf { it.frames.isNotEmpty() }
    }

    /**
     * 将普通特效和人脸跟随特效注入到 PAG Composition。
     * 视频填充方式：scaleMode=Zoom，居中裁切，保持原始比例。
     */
    suspend fun addVideoEffects(
        composition: PAGComposition,
        videoPath: String,
        effects: List<SubtitleInfo>,
        faceTrack: FaceTrack? = null,
    ): VideoEffectRenderPlan = withContext(Dispatchers.Default) {
        val plan = VideoEffectRenderPlan()
        // Falls back to the composition size when the display size cannot be read; this pair is
        // the cover target for every effect.
        val (videoW, videoH) = VideoUtil.getVideoDisplaySize(videoPath)
            ?: (composition.width() to composition.height())

        // One video source is shared by all normal effects; it is added to plan.releasables in
        // finally, so the plan receives it even if building a layer throws.
        val sharedSource = PAGVideoSourceHolder.create(videoPath)
        try {
            // Counts only layers actually inserted, so effects take consecutive positions 0, 1, 2…
            // in list order among the composition's children.
            var layerIndex = 0
            effects
                .filter { VideoEffectTypes.isNormalEffect(it) || VideoEffectTypes.isFaceTrackingEffect(it) }
                .forEach { info ->
                    val pagName = info.pag_name?.takeIf { it.isNotBlank() } ?: return@forEach
                    // Examples: "glow" and "glow.pag" both become "effects/glow.pag",
                    // "effects/glow" gains ".pag", and "effects/glow.pag" is kept unchanged.
                    val assetPath = when {
                        pagName.endsWith(".pag") ->
                            if (pagName.startsWith("effects/")) pagName else "effects/$pagName"
                        pagName.startsWith("effects/") -> "$pagName.pag"
                        else -> "effects/$pagName.pag"
                    }
                    val effectFile = runCatching { PAGFile.Load(appContext.assets, assetPath) }.getOrNull()
                        ?: run {
                            LogUtil.e(TAG, "load effect pag failed: $assetPath")
                            return@forEach
                        }

                    // Example: start_time 1500 and end_time 4000 give startUs 1,500,000 and
                    // durationUs 2,500,000; an end before the start gives a duration of 0.
                    val startUs = info.start_time.coerceAtLeast(0) * 1_000L
                    val durationUs = (info.end_time - info.start_time).coerceAtLeast(0) * 1_000L
                    val compDurationUs = composition.duration()
                    // Skips effects that begin at or after the composition's end, but skips
                    // nothing when the composition reports a duration of 0 or less.
                    if (startUs >= compDurationUs && compDurationUs > 0) return@forEach

                    when {
                        VideoEffectTypes.isFaceTrackingEffect(info) -> {
                            // A face-tracking effect is dropped when no track was prepared; the
                            // layer index does not advance.
                            val track = faceTrack ?: return@forEach
                            val controller = buildFaceTrackingEffectLayer(
                                composition = composition,
                                file = effectFile,
                                track = track,
                                videoWidth = videoW,
                                videoHeight = videoH,
                                startUs = startUs,
                                durationUs = durationUs,
                                insertIndex = layerIndex,
                            ) ?: return@forEach
                            plan.faceTrackingControllers.add(controller)
                            layerIndex++
                            plan.videoEffectLayerCount++
                        }
                        // An effect matching both types goes to the face-tracking branch, because
                        // that branch is checked first.
                        VideoEffectTypes.isNormalEffect(info) -> {
                            buildNormalEffectLayer(
                                composition = composition,
                                file = effectFile,
                                sharedSource = sharedSource,
                                videoPath = videoPath,
                                videoWidth = videoW,
                                videoHeight = videoH,
                                startUs = startUs,
                                durationUs = durationUs,
                                insertIndex = layerIndex,
                            )
                            layerIndex++
                            plan.videoEffectLayerCount++
                        }
                    }
                }
        } finally {
            // shared source 交给 plan，用完后统一 release
            plan.releasables.add(sharedSource)
        }
        plan
    }

    private fun buildNormalEffectLayer(
        composition: PAGComposition,
        file: PAGFile,
        sharedSource: PAGVideoSourceHolder,
        videoPath: String,
        videoWidth: Int,
        videoHeight: Int,
        startUs: Long,
        durationUs: Long,
        insertIndex: Int,
    ) {
        // 原视频填充：居中裁切（保持原始比例），scaleMode=Zoom
        fitPagFileToComposition(file, videoWidth, videoHeight)

        // A failed query counts as no editable layers, so the file is still added, just without
        // video replacement.
        val editableIndices = runCatching { file.getEditableIndices(PAGLayer.LayerTypeImage) }.getOrNull() ?: intArrayOf()
        if (editableIndices.isNotEmpty()) {
            // Each editable image layer gets its own PAGMovie over the same window of the video;
            // the duration is raised to at least 1 µs so that a zero-length effect still yields a
            // movie.
            for (index in editableIndices) {
                // 优先用共享 source 创建 movie；MakeFromSource 返回 null 时降级用 MakeFromFile。
                val movie = PAGMovie.MakeFromSource(
                    sharedSource.source,
                    startUs,
                    durationUs.coerceAtLeast(1L),
                    1f,
                    1f,
                ) ?: PAGMovie.MakeFromFile(
                    videoPath,
                    startUs,
                    durationUs.coerceAtLeast(1L),
                    1f,
                    1f,
                ) ?: continue
                movie.setScaleMode(PAGScaleMode.Zoom)
                // Each step is wrapped on its own, so one failing call does not stop the
                // replacement steps after it.
                runCatching { file.clearImageReplacements(index) }
                runCatching {
                    file.trimEditableImageLayerDuration(index, durationUs.coerceAtLeast(1L))
                }
                runCatching { file.replaceImage(index, movie) }
            }
        }

        file.setStartTime(startUs)
        // A zero duration leaves the file's own duration in place.
        if (durationUs > 0) file.setDuration(durationUs)
        // The index is clamped to 0..numChildren, so addLayerAt always gets a position inside the
        // current child list.
        composition.addLayerAt(file, insertIndex.coerceIn(0, composition.numChildren()))
    }

    private fun buildFaceTrackingEffectLayer(
        composition: PAGComposition,
        file: PAGFile,
        track: FaceTrack,
        videoWidth: Int,
        videoHeight: Int,
        startUs: Long,
        durationUs: Long,
        insertIndex: Int,
    ): FaceTrackingEffectController? {
        // 先采样一次 mask 估算透明孔半径。
        val maskOpenRadius = detectTransparentHoleRadius(file)

        // The hole radius is measured before this matrix is set, so it is in the file's own
        // unscaled units.
        fitPagFileToComposition(file, videoWidth, videoHeight)
        file.setStartTime(startUs)
        if (durationUs > 0) file.setDuration(durationUs)
        composition.addLayerAt(file, insertIndex.coerceIn(0, composition.numChildren()))

        return FaceTrackingEffectController(
            track = track,
            file = file,
            viewportWidth = videoWidth,
            viewportHeight = videoHeight,
            pagHoleRadius = maskOpenRadius,
        )
    }

    /**
     * 把 PAG 文件按"画面填充、超出裁切"的方式适配到目标尺寸。
     * 这里只更新输出矩阵。
     */
    private fun fitPagFileToComposition(file: PAGFile, targetWidth: Int, targetHeight: Int) {
        if (targetWidth <= 0 || targetHeight <= 0 || file.width() <= 0 || file.height() <= 0) return
        // Cover scale: the larger ratio fills both axes. Example: a 1080x1080 file fitted to
        // 1080x1920 gives scale 1.777 and a scaled width of 1920, so translateX = -420 and 420 px
        // are cropped on each side.
        val scale = max(
            targetWidth.toFloat() / file.width().toFloat(),
            targetHeight.toFloat() / file.height().toFloat(),
        )
        val translateX = (targetWidth - file.width() * scale) * 0.5f
        val translateY = (targetHeight - file.height() * scale) * 0.5f
        file.setMatrix(Matrix().apply {
            setScale(scale, scale)
            // postTranslate runs after the scale, so the offsets are in target pixels.
            postTranslate(translateX, translateY)
        })
    }

    /**
     * 在 file 上采样获取透明孔半径（PAG 空间单位）。
     * 从画面中心向正/负 X 与 Y 四个方向扫描到蒙版，取结果的中位数；
     * 有效结果不足两个时按短边比例兜底。
     */
    private fun detectTransparentHoleRadius(file: PAGFile): Float {
        val filePagW = file.width()
        val filePagH = file.height()
        if (filePagW <= 0 || filePagH <= 0) return 1f

        // Example: a 1080x1920 file gives scaleDown ≈ 0.267 and a 288x512 sample. Smaller files
        // are never upscaled, and each side is kept at 2 px or more.
        val scaleDown = minOf(
            MAX_SAMPLE_EDGE.toFloat() / filePagW,
            MAX_SAMPLE_EDGE.toFloat() / filePagH,
        ).coerceAtMost(1f)
        val sampleW = maxOf(REQUIRED_MASK_PIXELS, (filePagW * scaleDown).roundToInt())
        val sampleH = maxOf(REQUIRED_MASK_PIXELS, (filePagH * scaleDown).roundToInt())
        val surface = PAGSurface.MakeOffscreen(sampleW, sampleH)
            ?: return min(filePagW, filePagH) * FALLBACK_HOLE_RADIUS_FRACTION
        val player = PAGPlayer()
        val bitmap = Bitmap.createBitmap(sampleW, sampleH, Bitmap.Config.ARGB_8888)
        return try {
            player.setSurface(surface)
            player.setComposition(file)
            // Stretch onto a sample that keeps the file's aspect keeps pixel positions
            // proportional to file positions, so dividing by widthScale or heightScale converts
            // back. clearAll before flush keeps old surface contents out of the alpha read.
            player.setScaleMode(PAGScaleMode.Stretch)
            player.setProgress(0.0)
            surface.clearAll()
            player.flush()
            surface.copyPixelsTo(bitmap)

            val cx = sampleW / 2
            val cy = sampleH / 2
            val widthScale = sampleW.toFloat() / filePagW
            val heightScale = sampleH.toFloat() / filePagH

            // A direction that reaches the bitmap edge without meeting mask yields null and is
            // dropped.
            val sampledRadii = arrayOf(
                scanToMask(bitmap, cx, cy, 1, 0)?.div(widthScale),
                scanToMask(bitmap, cx, cy, -1, 0)?.div(widthScale),
                scanToMask(bitmap, cx, cy, 0, 1)?.div(heightScale),
                scanToMask(bitmap, cx, cy, 0, -1)?.div(heightScale),
            ).filterNotNull().sorted()

            // Takes the upper middle value: [100, 110, 120, 200] gives 120, and with only two
            // values the larger is used.
            if (sampledRadii.size >= 2) sampledRadii[sampledRadii.size / 2] else min(filePagW, filePagH) * FALLBACK_HOLE_RADIUS_FRACTION
        } finally {
            // Runs even if rendering throws, so the bitmap, player and surface are always freed.
            bitmap.recycle()
            player.release()
            surface.release()
        }
    }

    private fun scanToMask(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        dx: Int,
        dy: Int,
    ): Float? {
        // Walks one pixel per step in direction (dx, dy). A run of REQUIRED_MASK_PIXELS pixels
        // with alpha above the threshold ends the scan, and a single opaque pixel followed by a
        // transparent one resets the count.
        var consecutiveMask = 0
        var step = 0
        var x = startX
        var y = startY
        while (x in 0 until bitmap.width && y in 0 until bitmap.height) {
            if (Color.alpha(bitmap.getPixel(x, y)) > MASK_ALPHA_THRESHOLD) {
                consecutiveMask++
                if (consecutiveMask >= REQUIRED_MASK_PIXELS) return (step - 1).coerceAtLeast(1).toFloat()
            } else {
                consecutiveMask = 0
            }
            x += dx
            y += dy
            step++
        }
        // Reaching the edge without a full run means no mask in that direction.
        return null
    }
}
