/*
 * Handles one transform gesture step: it scales and pans the video, clamps both against the crop
 * rectangle, writes the shared state that CropTransformLayer reads, and then reports the new
 * values through the latest callback.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * PiP 手势变换回调。
 *
 * 按手势缩放并平移视频，缩放与平移均被限制在使裁剪框始终被视频覆盖的范围内。
 */
internal class ZoomablePipTransform(
    private val containerSizeState: MutableState<IntSize>,
    private val videoSizeState: MutableState<IntSize>,
    private val targetRatio: Float,
    private val curScale: MutableState<Float>,
    private val curOffsetX: MutableState<Float>,
    private val curOffsetY: MutableState<Float>,
    private val onTransformLatest: State<(Float, Float, Float) -> Unit>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        val containerSize = containerSizeState.value
        val videoSize = videoSizeState.value
        val viewW = containerSize.width.toFloat()
        val viewH = containerSize.height.toFloat()
        val videoW = videoSize.width.toFloat()
        val videoH = videoSize.height.toFloat()
        // 容器或视频尺寸尚未就绪时忽略手势。
        if (viewW <= 0f || viewH <= 0f || videoW <= 0f || videoH <= 0f) return
        // This is the fit-inside scale at zoom 1: a 1080x1920 view with a 1920x1080 video gives
        // 0.5625, so the fitted video is 1080x607.5.
        val fitScale = min(viewW / videoW, viewH / videoH)
        val fittedVideoW = videoW * fitScale
        val fittedVideoH = videoH * fitScale
        val cropRectScreen = computeCropRectScreen(viewW, viewH, targetRatio)
        val minScale = computePipMinScale(fittedVideoW, fittedVideoH, cropRectScreen)

        // The upper bound is max(4, minScale), which keeps the range valid when minScale exceeds
        // 4.
        val nextScale = (curScale.value * zoom)
            .coerceIn(minScale, max(4f, minScale))

        val scaledW = fittedVideoW * nextScale
        val scaledH = fittedVideoH * nextScale
        // The offset moves the video centre away from the container centre; the right edge covers
        // crop.right when dx >= right - w/2 - viewW/2, and the left edge covers crop.left when dx
        // <= left + w/2 - viewW/2.
        val confinedByX = cropRectScreen.right - (scaledW / 2f) - (viewW / 2f)
        val confinedByX2 = cropRectScreen.left + (scaledW / 2f) - (viewW / 2f)
        val confinedByY = cropRectScreen.bottom - (scaledH / 2f) - (viewH / 2f)
        val confinedByY2 = cropRectScreen.top + (scaledH / 2f) - (viewH / 2f)

        // min and max put the bounds in order; when the scaled video is narrower than the crop the
        // bounds swap, and clamping still keeps the offset between them.
        val minDx = min(confinedByX, confinedByX2)
        val maxDx = max(confinedByX, confinedByX2)
        val minDy = min(confinedByY, confinedByY2)
        val maxDy = max(confinedByY, confinedByY2)

        val nextOffsetX = (curOffsetX.value + pan.x).coerceIn(minDx, maxDx)
        val nextOffsetY = (curOffsetY.value + pan.y).coerceIn(minDy, maxDy)

        curScale.value = nextScale
        curOffsetX.value = nextOffsetX
        curOffsetY.value = nextOffsetY

        // This is called after the state writes, and reading the State here uses the newest lambda
        // rather than one captured at construction.
        onTransformLatest.value(nextScale, nextOffsetX, nextOffsetY)
    }
}
