/*
 * Shows a crop page for an album image: a header with back and done actions sits above a dark area
 * where the shared view model's bitmap can be pinched and dragged under a fixed-ratio crop frame.
 * ZoomablePipImage holds the scale and offset state. It clamps them on every gesture and again
 * when the container, bitmap or ratio change, so the image stays pinned to the frame. A done tap
 * bumps a counter, which reruns an effect that maps the on-screen frame back to bitmap pixels
 * through cropBitmapByTransform and hands the result to onCropped. The preview, the clamping and
 * both pixel mappings share computeCropRectScreen, so they all agree on where the frame is.
 */
package com.lorbezo.ai.ui.pip

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Cap on the longer side of the bitmap that cropBitmapByTransform returns; larger results are
 * scaled down so that side equals this value.
 */
private const val PIP_CROP_OUTPUT_LONG_EDGE = 1080

/**
 * PiP 专辑图裁剪页：支持手势缩放、拖拽，按模板比例输出裁剪图。
 */
@Composable
fun PipImageCropScreen(
    sharedViewModel: PipDesignSharedViewModel,
    onBackClick: () -> Unit,
    onCropped: (Bitmap) -> Unit,
) {
    val selectedTemplate by sharedViewModel.selectedTemplate.collectAsState()
    val albumBitmap by sharedViewModel.albumBitmap.collectAsState()
    // Width-to-height ratio of the crop frame; the overlay, the clamping and the pixel mapping all
    // receive this same value as targetRatio.
    val cropRatio = rememberPipCropRatio(selectedTemplate)
    // Starts at zero so the crop effect in ZoomablePipImage stays idle; each increment changes
    // that effect's key and triggers exactly one new crop.
    var cropRequestKey by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
        ) {
            Image(
                painter = painterResource(R.mipmap.icon_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(width = 48.dp, height = 44.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .clickable(onClick = onBackClick),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "裁剪2/2",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1B243E),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .clickableNoIndication {
                        // Taps are counted only once a bitmap exists, because ZoomablePipImage,
                        // which owns the crop effect, is composed only for a non-null bitmap.
                        if (albumBitmap != null) {
                            cropRequestKey++
                        }
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "完成",
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A1A))
                .clipToBounds()
        ) {
            albumBitmap?.let { bitmap ->
                ZoomablePipImage(
                    bitmap = bitmap,
                    targetRatio = cropRatio,
                    cropRequestKey = cropRequestKey,
                    onCropped = onCropped,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
fun ZoomablePipImage(
    bitmap: Bitmap,
    targetRatio: Float,
    cropRequestKey: Int,
    onCropped: (Bitmap) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scale multiplies the Fit-sized display, so 1 means the whole bitmap fits the container; the
    // offsets move the image center away from the container center, in screen pixels.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // Stays Zero until the first layout, and the gesture handler and both effects do nothing while
    // either side is zero.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // 图片或比例变化后，首次布局时应用默认变换（最小缩放、居中）。
    var hasAppliedDefaultTransform by remember(bitmap, targetRatio) { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = modifier
            .onGloballyPositioned { containerSize = it.size }
            .pointerInput(bitmap, containerSize, targetRatio) {
                detectTransformGestures { _, pan, zoom, _ ->
                    val containerW = containerSize.width.toFloat()
                    val containerH = containerSize.height.toFloat()
                    val bmpW = bitmap.width.toFloat()
                    val bmpH = bitmap.height.toFloat()
                    if (containerW <= 0f || containerH <= 0f || bmpW <= 0f || bmpH <= 0f) return@detectTransformGestures

                    // Repeats the ContentScale.Fit sizing of the Image; a 1000x500 bitmap in a
                    // 1080x1600 container gives fitScale 1.08 and a 1080x540 display.
                    val fitScale = minOf(containerW / bmpW, containerH / bmpH)
                    val displayW = bmpW * fitScale
                    val displayH = bmpH * fitScale
                    val cropRect = computeCropRectScreen(containerW, containerH, targetRatio)
                    val minScaleForCover = computePipMinScale(displayW, displayH, cropRect)

                    // The upper bound is 4 unless the minimum is already larger, in which case the
                    // range collapses to the minimum itself.
                    val newScale = (scale * zoom).coerceIn(
                        minimumValue = minScaleForCover,
                        maximumValue = max(4f, minScaleForCover),
                    )

                    val scaledW = displayW * newScale
                    val scaledH = displayH * newScale
                    val containerCenterX = containerW / 2f
                    val containerCenterY = containerH / 2f
                    val cropLeft = cropRect.left
                    val cropRight = cropRect.right
                    val cropTop = cropRect.top
                    val cropBottom = cropRect.bottom

                    // The image spans its center ± scaledW/2, with center = containerCenterX +
                    // offsetX; making the left edge ≤ cropLeft and the right edge ≥ cropRight
                    // gives these bounds. For a 1080 container, a 54..1026 frame and scaledW 1200,
                    // offsetX may range from -114 to 114.
                    val xMinOffset = cropRight - scaledW / 2f - containerCenterX
                    val xMaxOffset = cropLeft + scaledW / 2f - containerCenterX
                    val yMinOffset = cropBottom - scaledH / 2f - containerCenterY
                    val yMaxOffset = cropTop + scaledH / 2f - containerCenterY

                    scale = newScale
                    // When the scaled image is narrower than the frame, xMinOffset exceeds
                    // xMaxOffset. Taking min and max keeps coerceIn from throwing and holds the
                    // image inside the frame's span instead.
                    offsetX = (offsetX + pan.x).coerceIn(
                        minimumValue = min(xMinOffset, xMaxOffset),
                        maximumValue = max(xMinOffset, xMaxOffset),
                    )
                    offsetY = (offsetY + pan.y).coerceIn(
                        minimumValue = min(yMinOffset, yMaxOffset),
                        maximumValue = max(yMinOffset, yMaxOffset),
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // graphicsLayer scales about the Image's center, and fillMaxSize makes that the container
        // center, which matches the containerCenter + offset model used by the clamping and
        // mapping code.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offsetX,
                    translationY = offsetY
                ),
            contentScale = ContentScale.Fit
        )
        PipCropOverlay(
            targetRatio = targetRatio,
            modifier = Modifier.fillMaxSize()
        )
    }

    // 切换比例时重新约束当前 transform，避免旧偏移导致图片偏离裁剪框。
    LaunchedEffect(containerSize, bitmap, targetRatio) {
        val containerW = containerSize.width.toFloat()
        val containerH = containerSize.height.toFloat()
        val bmpW = bitmap.width.toFloat()
        val bmpH = bitmap.height.toFloat()
        if (containerW <= 0f || containerH <= 0f || bmpW <= 0f || bmpH <= 0f) return@LaunchedEffect

        val fitScale = minOf(containerW / bmpW, containerH / bmpH)
        val displayW = bmpW * fitScale
        val displayH = bmpH * fitScale
        val cropRect = computeCropRectScreen(containerW, containerH, targetRatio)
        val minScaleForCover = computePipMinScale(displayW, displayH, cropRect)
        // hasAppliedDefaultTransform is remembered per bitmap and ratio, so the first run after
        // either changes resets to the minimum scale. A zero offset centers the image on the
        // frame, which is itself centered.
        if (!hasAppliedDefaultTransform) {
            hasAppliedDefaultTransform = true
            scale = minScaleForCover
            offsetX = 0f
            offsetY = 0f
            return@LaunchedEffect
        }
        // Later runs, such as after a container resize, keep the user's transform but re-clamp it
        // with the same bounds the gesture handler uses.
        val clampedScale = scale.coerceIn(minScaleForCover, max(4f, minScaleForCover))

        val scaledW = displayW * clampedScale
        val scaledH = displayH * clampedScale
        val containerCenterX = containerW / 2f
        val containerCenterY = containerH / 2f
        val xMinOffset = cropRect.right - scaledW / 2f - containerCenterX
        val xMaxOffset = cropRect.left + scaledW / 2f - containerCenterX
        val yMinOffset = cropRect.bottom - scaledH / 2f - containerCenterY
        val yMaxOffset = cropRect.top + scaledH / 2f - containerCenterY

        scale = clampedScale
        offsetX = offsetX.coerceIn(
            minimumValue = min(xMinOffset, xMaxOffset),
            maximumValue = max(xMinOffset, xMaxOffset),
        )
        offsetY = offsetY.coerceIn(
            minimumValue = min(yMinOffset, yMaxOffset),
            maximumValue = max(yMinOffset, yMaxOffset),
        )
    }

    // 按当前手势（scale/offset）生成裁剪图并回调给上层。
    LaunchedEffect(cropRequestKey, containerSize, bitmap, targetRatio) {
        // The counter is zero until the first done tap, so runs started by layout or by bitmap or
        // ratio changes before then produce no crop.
        if (cropRequestKey <= 0) return@LaunchedEffect
        val containerW = containerSize.width
        val containerH = containerSize.height
        if (containerW <= 0 || containerH <= 0) return@LaunchedEffect

        // Reads the scale and offset state as it stands when the effect runs, which is the
        // transform the user currently sees.
        val cropped = cropBitmapByTransform(
            bitmap = bitmap,
            containerSize = containerSize,
            targetRatio = targetRatio,
            scale = scale,
            offsetX = offsetX,
            offsetY = offsetY,
        )
        // A null result, whether from a degenerate frame or a failed bitmap creation, produces no
        // callback, so the tap has no visible effect.
        if (cropped != null) {
            onCropped(cropped)
        }
    }
}

/**
 * 在容器内居中计算固定比例的裁剪框；高度超出容器时以容器高度为准。
 */
internal fun computeCropRectScreen(
    containerWidth: Float,
    containerHeight: Float,
    targetRatio: Float
): PipCropRect {
    // 裁剪框宽度占容器宽度的比例：横向比例 0.9、纵向比例 0.5。
    val visibleWidthCoverage = if (targetRatio >= 1f) 0.9f else 0.5f
    // A 1080x1600 container at ratio 16/9 gives a 972x546.75 frame; at 9/16 it gives 540x960.
    var cropWidth = containerWidth * visibleWidthCoverage
    var cropHeight = cropWidth / targetRatio
    // A frame too tall for the container is pinned to its height; at ratio 0.25 in 1080x1600,
    // 540/0.25 = 2160, so the frame becomes 400x1600.
    if (cropHeight > containerHeight) {
        cropHeight = containerHeight
        cropWidth = cropHeight * targetRatio
    }
    // Equal margins on both sides center the frame, so a zero offset puts the image center on the
    // frame center.
    val left = (containerWidth - cropWidth) / 2f
    val top = (containerHeight - cropHeight) / 2f
    return PipCropRect(
        left = left,
        top = top,
        right = left + cropWidth,
        bottom = top + cropHeight,
    )
}

/**
 * Returns a multiplier on the Fit-sized display. For a 1080x540 display under a 972x546.75 frame,
 * both landscape, it gives min(0.9, 1.0125) = 0.9, which matches the frame's width only. Under a
 * 540x960 portrait frame it gives max(0.5, 1.778) = 1.778, a 1920x960 image that spans the whole
 * frame.
 */
internal fun computePipMinScale(
    displayW: Float,
    displayH: Float,
    cropRect: PipCropRect,
): Float {
    // 图像与裁剪框横竖方向一致时取两轴比例的较小值，方向不一致时取较大值。
    val imageIsLandscape = displayW >= displayH
    val cropIsLandscape = cropRect.width >= cropRect.height
    return if (imageIsLandscape == cropIsLandscape) {
        min(cropRect.width / displayW, cropRect.height / displayH)
    } else {
        max(cropRect.width / displayW, cropRect.height / displayH)
    }
}

/**
 * 将屏幕裁剪框映射到视频源像素坐标，返回按偶数对齐的 [left, top, width, height]；无效时返回 null。
 */
internal fun computeVideoSourceCropRectPx(
    sourceWidth: Int,
    sourceHeight: Int,
    containerSize: IntSize,
    targetRatio: Float,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
): IntArray? {
    if (sourceWidth <= 0 || sourceHeight <= 0) return null
    val containerW = containerSize.width.toFloat()
    val containerH = containerSize.height.toFloat()
    if (containerW <= 0f || containerH <= 0f) return null

    val sourceWf = sourceWidth.toFloat()
    val sourceHf = sourceHeight.toFloat()
    // Flooring the scale at 0.01 keeps the divisions in mapX and mapY away from zero.
    val effectiveScale = minOf(containerW / sourceWf, containerH / sourceHf) * scale.coerceAtLeast(0.01f)
    val centerX = containerW / 2f + offsetX
    val centerY = containerH / 2f + offsetY
    val cropRect = computeCropRectScreen(containerW, containerH, targetRatio)

    // Inverts the screen transform screenX = centerX + (srcX - sourceWidth/2) * effectiveScale, so
    // the frame center maps to the source pixel under it.
    fun mapX(screenX: Float): Float = (screenX - centerX) / effectiveScale + sourceWf / 2f
    fun mapY(screenY: Float): Float = (screenY - centerY) / effectiveScale + sourceHf / 2f

    // Frame edges are clamped to the source bounds before rounding, so any part of the frame
    // outside the image is dropped.
    val left = max(0f, min(mapX(cropRect.left), mapX(cropRect.right))).roundToInt()
    val right = min(sourceWidth.toFloat(), max(mapX(cropRect.left), mapX(cropRect.right))).roundToInt()
    val top = max(0f, min(mapY(cropRect.top), mapY(cropRect.bottom))).roundToInt()
    val bottom = min(sourceHeight.toFloat(), max(mapY(cropRect.top), mapY(cropRect.bottom))).roundToInt()

    val rawWidth = right - left
    val rawHeight = bottom - top
    if (rawWidth <= 0 || rawHeight <= 0) return null

    // Integer halving and doubling rounds down to an even number: left 101 becomes 100, width 333
    // becomes 332.
    val alignedLeft = (left / 2) * 2
    val alignedTop = (top / 2) * 2
    var alignedWidth = (rawWidth / 2) * 2
    var alignedHeight = (rawHeight / 2) * 2

    if (alignedLeft + alignedWidth > sourceWidth) {
        alignedWidth = ((sourceWidth - alignedLeft) / 2) * 2
    }
    if (alignedTop + alignedHeight > sourceHeight) {
        alignedHeight = ((sourceHeight - alignedTop) / 2) * 2
    }
    // Fewer than 2 pixels on either axis after alignment is treated as invalid.
    if (alignedWidth < 2 || alignedHeight < 2) return null

    return intArrayOf(alignedLeft, alignedTop, alignedWidth, alignedHeight)
}

/**
 * 将当前屏幕裁剪框映射到原图像素坐标后返回裁剪图。
 */
fun cropBitmapByTransform(
    bitmap: Bitmap,
    containerSize: IntSize,
    targetRatio: Float,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
): Bitmap? {
    val bmpW = bitmap.width.toFloat()
    val bmpH = bitmap.height.toFloat()
    if (bmpW <= 0f || bmpH <= 0f) return null
    val containerW = containerSize.width.toFloat()
    val containerH = containerSize.height.toFloat()
    if (containerW <= 0f || containerH <= 0f) return null

    // 这里的映射必须使用与预览一致的 contain 基础缩放，否则裁剪框位置会偏离用户看到的结果。
    val baseScale = minOf(containerW / bmpW, containerH / bmpH)
    // Uses the same contain base scale and 0.01 floor as computeVideoSourceCropRectPx, so both
    // mappings locate the frame identically.
    val effectiveScale = (baseScale * scale.coerceAtLeast(0.01f))

    val centerX = containerW / 2f
    val centerY = containerH / 2f
    val imageCenterX = centerX + offsetX
    val imageCenterY = centerY + offsetY
    val cropRect = computeCropRectScreen(containerW, containerH, targetRatio)

    fun mapX(screenX: Float): Float = ((screenX - imageCenterX) / effectiveScale) + bmpW / 2f
    fun mapY(screenY: Float): Float = ((screenY - imageCenterY) / effectiveScale) + bmpH / 2f

    // Clamping to the bitmap drops frame areas that lie outside the image, so the crop can differ
    // from targetRatio; the normalization step below handles that case.
    val left = max(0f, min(mapX(cropRect.left), mapX(cropRect.right)))
    val right = min(bmpW, max(mapX(cropRect.left), mapX(cropRect.right)))
    val top = max(0f, min(mapY(cropRect.top), mapY(cropRect.bottom)))
    val bottom = min(bmpH, max(mapY(cropRect.top), mapY(cropRect.bottom)))
    val cropW = (right - left).roundToInt()
    val cropH = (bottom - top).roundToInt()
    if (cropW <= 0 || cropH <= 0) return null

    // Rounding left and cropW separately can overshoot the edge. For left 99.6 and cropW 901 on a
    // 1000-wide bitmap, x rounds to 100 and is coerced to 99 so that x + width stays ≤ width.
    val safeX = left.roundToInt().coerceIn(0, bitmap.width - cropW)
    val safeY = top.roundToInt().coerceIn(0, bitmap.height - cropH)
    // runCatching turns any exception from createBitmap into null, which the caller treats as no
    // crop.
    val cropped = runCatching {
        Bitmap.createBitmap(bitmap, safeX, safeY, cropW, cropH)
    }.getOrNull() ?: return null

    // 比例与目标不一致时，将裁剪图居中放入目标比例的透明画布，内容不缩放。
    val cropWf = cropW.toFloat()
    val cropHf = cropH.toFloat()
    // A ratio within 0.001 of the target counts as a match and keeps the crop unchanged.
    val normalized = if (!(abs(cropWf / cropHf - targetRatio) < 0.001f)) {
        // A 900x600 crop at target 1.0 yields a 900x900 canvas with the crop drawn at (0, 150). A
        // 600x600 crop at target 1.5 gives a height of 400, below 600, so the canvas becomes
        // 900x600 with the crop drawn at (150, 0).
        var adjustedTargetH = (cropWf / targetRatio).roundToInt()
        val adjustedTargetW: Int
        if (adjustedTargetH < cropH) {
            adjustedTargetW = (cropHf * targetRatio).roundToInt()
            adjustedTargetH = cropH
        } else {
            adjustedTargetW = cropW
        }

        val normalizedBmp = Bitmap.createBitmap(adjustedTargetW, adjustedTargetH, Bitmap.Config.ARGB_8888)
        // Clearing to zero leaves the padding around the crop fully transparent.
        normalizedBmp.eraseColor(0)
        Canvas(normalizedBmp).drawBitmap(
            cropped,
            (adjustedTargetW - cropW) / 2f,
            (adjustedTargetH - cropH) / 2f,
            null,
        )
        normalizedBmp
    } else {
        cropped
    }

    // 长边超过输出上限时等比缩小。
    val normalizedLongEdge = max(normalized.width, normalized.height)
    if (normalizedLongEdge <= PIP_CROP_OUTPUT_LONG_EDGE) {
        return normalized
    }
    // A 2000x1000 result gets a factor of 0.54 and comes out as 1080x540; coerceAtLeast(1) stops a
    // very thin side from rounding to zero.
    val normalizedScale = PIP_CROP_OUTPUT_LONG_EDGE.toFloat() / normalizedLongEdge.toFloat()
    return Bitmap.createScaledBitmap(
        normalized,
        (normalized.width * normalizedScale).roundToInt().coerceAtLeast(1),
        (normalized.height * normalizedScale).roundToInt().coerceAtLeast(1),
        true,
    )
}
