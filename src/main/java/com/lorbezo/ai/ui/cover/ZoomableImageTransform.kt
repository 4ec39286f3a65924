/*
 * Builds a pan/zoom callback that ignores its first and last arguments and writes scale and
 * offsets into the given states. Until both the container and bitmap sizes are positive, it only
 * keeps scale within 1 to 4 and pans freely. After that, it keeps the image covering the crop rect
 * from computeCropRectScreen.
 */
package com.lorbezo.ai.ui.cover

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/** 缩放/平移手势，写入 scaleState / offsetXState / offsetYState */
internal fun zoomableImageTransform(
    containerSizeState: MutableState<IntSize>,
    bitmapSizeState: MutableState<IntSize>,
    scaleState: MutableState<Float>,
    offsetXState: MutableState<Float>,
    offsetYState: MutableState<Float>,
): (Offset, Offset, Float, Float) -> Unit = { _: Offset, pan: Offset, gestureZoom: Float, _: Float ->
    val containerSize = containerSizeState.value
    val fullWidth = bitmapSizeState.value.width.toFloat()
    val fullHeight = bitmapSizeState.value.height.toFloat()
    val cw = containerSize.width.toFloat()
    val ch = containerSize.height.toFloat()
    if (fullWidth <= 0f || fullHeight <= 0f || cw <= 0f || ch <= 0f) {
        scaleState.value = (scaleState.value * gestureZoom).coerceIn(1f, 4f)
        offsetXState.value += pan.x
        offsetYState.value += pan.y
    } else {
        // This is the fit-inside scale: a 2000×1000 bitmap in a 1000×2000 container gives 0.5, so
        // the content is 1000×500.
        val contentScale = min(cw / fullWidth, ch / fullHeight)
        val contentW = fullWidth * contentScale
        val contentH = fullHeight * contentScale
        val cropRect = computeCropRectScreen(cw, ch, 0.75f)
        // This is the smallest scale at which the content covers the crop rect on both axes; a
        // 750×750 rect over 1000×500 content needs 1.5.
        val fitScale = max(cropRect.width / contentW, cropRect.height / contentH).coerceAtLeast(1f)
        // Raising the upper bound to fitScale keeps the coerceIn range non-empty.
        val maxScale = max(4f, fitScale)
        val rawScale = (scaleState.value * gestureZoom).coerceIn(fitScale, maxScale)
        val scaledWidth = contentW * rawScale
        val scaledHeight = contentH * rawScale
        val left = cropRect.left
        val right = cropRect.right
        val top = cropRect.top
        val bottom = cropRect.bottom
        // Offsets move the image center away from the container center, and these bounds keep the
        // scaled edges outside the crop rect. With cw 1000, scaledWidth 1500 and a crop from 125
        // to 875, offsetX stays within −375..375.
        val minOffsetX = right - scaledWidth / 2f - cw / 2f
        val maxOffsetX = left + scaledWidth / 2f - cw / 2f
        val minOffsetY = bottom - scaledHeight / 2f - ch / 2f
        val maxOffsetY = top + scaledHeight / 2f - ch / 2f
        val newOffsetX = clampFloat(offsetXState.value + pan.x, minOffsetX, maxOffsetX)
        val newOffsetY = clampFloat(offsetYState.value + pan.y, minOffsetY, maxOffsetY)
        scaleState.value = rawScale
        offsetXState.value = newOffsetX
        offsetYState.value = newOffsetY
    }
}
