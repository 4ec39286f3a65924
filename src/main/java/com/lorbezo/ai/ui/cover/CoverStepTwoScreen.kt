/*
 * Lets the user pick and frame a cover picture: the album image from the shared view model, or
 * else the video frame under a center line in a scrollable strip, is shown in a pan-and-zoom
 * viewer behind a fixed 3:4 frame. Scale and offsets live in ZoomableCoverImage, where the gesture
 * handler and a resize effect both bound them with computeCropRectScreen and clampFloat so the
 * frame stays covered by the image. Tapping next increments a key that the screen passes down, and
 * the viewer's crop effect then maps the frame back to bitmap pixels through
 * cropBitmapByTransform, which pads to 3:4 and scales to 720x960. When a crop is requested, its
 * result goes to updateCoverBitmap before onNextClick runs.
 */
package com.lorbezo.ai.ui.cover

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectTransformGestures
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.LoadingDialog
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Output cover height in pixels; together with COVER_OUTPUT_WIDTH it fixes the 720 by 960 size
 * that cropBitmapByTransform scales each crop to.
 */
private const val COVER_OUTPUT_HEIGHT = 960
private const val COVER_OUTPUT_WIDTH = 720
/**
 * Must stay equal to COVER_OUTPUT_WIDTH / COVER_OUTPUT_HEIGHT (720 / 960 = 0.75); the overlay
 * frame and cropBitmapByTransform both use it, so the marked frame, the cropped area and the final
 * scale agree.
 */
private const val CROP_TARGET_RATIO = 0.75f
/**
 * Insets of the black viewer area inside the grey section; ZoomableCoverImage measures its
 * container after these paddings, so they shrink the space the crop frame is fitted into.
 */
private val IMAGE_HORIZONTAL_PADDING = 32.dp
private val IMAGE_TOP_PADDING = 24.dp
private val IMAGE_BOTTOM_PADDING = 111.dp
/**
 * Converted to pixels together with CROP_BOTTOM_PADDING before each crop and passed to
 * cropBitmapByTransform; the hint text sits at this value minus 30dp, i.e. 40dp below the viewer's
 * top.
 */
private val CROP_TOP_PADDING = 70.dp
private val CROP_BOTTOM_PADDING = 90.dp
/**
 * Lifts the frame strip's column this far above the bottom of the grey section.
 */
private val SLIDER_BOTTOM_OFFSET = 75.dp

// 在容器内居中放置一个指定宽高比的裁剪框（屏幕坐标）
internal fun computeCropRectScreen(
    containerWidth: Float,
    containerHeight: Float,
    targetRatio: Float
): CropRectScreen {
    // Both sizes must be positive, since a zero height makes the ratio test divide by zero; every
    // caller here checks first. With ratio 0.75, a 400x600 container (0.667) gives a full-width
    // 400x533.3 box at top 33.3, and a 600x600 container gives a full-height 450x600 box at left
    // 75.
    val cropW: Float
    val cropH: Float
    // A container no wider than the target ratio limits the width, so the box spans it and its
    // height follows; otherwise the height is the limit.
    if (containerWidth / containerHeight <= targetRatio) {
        cropW = containerWidth
        cropH = containerWidth / targetRatio
    } else {
        cropW = targetRatio * containerHeight
        cropH = containerHeight
    }
    val left = (containerWidth - cropW) / 2f
    val top = (containerHeight - cropH) / 2f
    return CropRectScreen(left, top, left + cropW, top + cropH)
}

// 区间无效（min > max）时取区间中点
internal fun clampFloat(value: Float, minValue: Float, maxValue: Float): Float {
    // Kotlin's coerceIn throws IllegalArgumentException when the minimum exceeds the maximum, so
    // this check must come first. The offset bounds below cross when the scaled image is narrower
    // than the crop box on an axis, and since the box is centered the midpoint is offset 0,
    // centering the image.
    if (minValue > maxValue) {
        return (minValue + maxValue) / 2f
    }
    return value.coerceIn(minValue, maxValue)
}

/**
 * Second cover step. A non-null album bitmap takes precedence over frames in three places: it is
 * the viewer's source, it hides the frame strip and it suppresses the loading dialog.
 */
@Composable
fun CoverStepTwoScreen(
    sharedViewModel: CoverDesignSharedViewModel,
    viewModel: CoverStepTwoViewModel,
    onBackClick: () -> Unit,
    onNextClick: () -> Unit
) {
    val frames by viewModel.frames.collectAsState()
    // May still point past the end when a new frame list arrives; the effect below and getOrNull
    // in the viewer guard against that.
    val selectedIndex by viewModel.selectedIndex.collectAsState()
    val isParsing by viewModel.isParsing.collectAsState()

    // 如果第一步选择的是图片，直接显示选择的图片；否则显示视频帧
    val albumCoverBitmap by sharedViewModel.albumBitmap.collectAsState()

    val scrollState = rememberScrollState()
    // Counter handed to ZoomableCoverImage; each increment restarts its crop effect, and the
    // initial 0 means no crop has been asked for.
    var cropRequestKey by remember { mutableStateOf(0) }
    // Set by the next button so that onCropped navigates once; crops rerun later by a size or
    // bitmap change only update the cover.
    var pendingNextAfterCrop by remember { mutableStateOf(false) }
    // Limits the reset to scroll start to the first non-empty frame list, so later frame updates
    // keep the user's scroll position.
    var didAutoScrollOnce by remember { mutableStateOf(false) }

    LaunchedEffect(frames) {
        // Falls back to the first frame when the stored index is outside the new list, e.g. index
        // 5 after a list of 3 frames arrives.
        if (frames.isNotEmpty() && selectedIndex !in frames.indices) {
            viewModel.selectIndex(0)
        }
        if (!didAutoScrollOnce && frames.isNotEmpty()) {
            // Scroll 0 puts the center line on the left edge of frame 0, which the strip's own
            // effect maps to index 0.
            scrollState.scrollTo(0)
            didAutoScrollOnce = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部导航栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            //返回
            Image(
                painter = painterResource(R.mipmap.icon_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp, 44.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .clickable {
                        onBackClick()
                    },
                contentScale = ContentScale.Fit
            )

            Text(
                text = "封面制作2/3",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1B243E),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )

            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .clickableNoIndication {
                        // With an album image or frames, the crop is requested first, and
                        // onNextClick fires from onCropped only after the cover bitmap is updated.
                        // Without either, navigation is immediate and no crop is requested.
                        if (albumCoverBitmap != null || frames.isNotEmpty()) {
                            pendingNextAfterCrop = true
                            // Incrementing gives every tap a new key value, so repeated taps each
                            // rerun the crop effect.
                            cropRequestKey += 1
                        } else {
                            onNextClick()
                        }
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "下一步",
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp
                )
            }
        }

        // 图片裁剪区域
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF626264))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = IMAGE_HORIZONTAL_PADDING,
                        top = IMAGE_TOP_PADDING,
                        end = IMAGE_HORIZONTAL_PADDING,
                        bottom = IMAGE_BOTTOM_PADDING
                    )
                    .clip(RoundedCornerShape(0.dp))
                    .background(Color.Black),
            ) {
                // A selected index past the end of frames yields null, and the viewer is then not
                // composed.
                val bitmapForCrop = albumCoverBitmap ?: frames.getOrNull(selectedIndex)?.bitmap
                // 显示封面
                if (bitmapForCrop != null) {
                    // The crop runs inside this child because only it holds the user's scale and
                    // offsets.
                    ZoomableCoverImage(
                        bitmap = bitmapForCrop,
                        cropRequestKey = cropRequestKey,
                        onCropped = { cropped ->
                            sharedViewModel.updateCoverBitmap(cropped)
                            if (pendingNextAfterCrop) {
                                pendingNextAfterCrop = false
                                // Runs after updateCoverBitmap, so the next step sees the new
                                // cover.
                                onNextClick()
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                    )
                }
            }

            // 底部：帧列表
            if (albumCoverBitmap == null && frames.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = SLIDER_BOTTOM_OFFSET),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "左右滑动选择封面",
                        color = Color.White,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Supplies maxWidth, which sizes the two half-width spacers of the strip.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(62.dp)
                                .clip(RoundedCornerShape(6.dp))
                        ) {
                            val density = LocalDensity.current
                            // With half-width spacers on both sides, scroll 0 puts the center
                            // indicator at the start of frame 0, and the maximum scroll, which
                            // equals all cells' width, puts it at the end of the last frame.
                            val containerHalfWidthDp = maxWidth / 2
                            // Must match the 45dp width of each frame cell below, or the
                            // scroll-to-index mapping drifts away from the frame under the center
                            // line.
                            val itemWidthPx = with(density) { 45.dp.toPx() }

                            // 左侧占位与中线同为半宽，滚动距离即中线在帧条内的位置，据此选中对应帧
                            LaunchedEffect(scrollState, frames, maxWidth) {
                                if (frames.isEmpty()) return@LaunchedEffect
                                // Dividing scroll pixels by the cell width gives the frame under
                                // the center line: at density 3 a cell is 135px, so a scroll of
                                // 300px gives 2.2, index 2; coerceIn maps the maximum scroll to
                                // the last index. snapshotFlow emits only when the index changes,
                                // so selectIndex is not called for every scrolled pixel.
                                snapshotFlow {
                                    (scrollState.value / itemWidthPx)
                                        .toInt()
                                        .coerceIn(0, frames.lastIndex)
                                }.collect { index ->
                                    viewModel.selectIndex(index)
                                }
                            }

                            // 左右占位用容器一半宽度
                            Row(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .horizontalScroll(scrollState),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Spacer(modifier = Modifier.width(containerHalfWidthDp))

                                // Wraps all thumbnails as one strip with a single 2dp white
                                // outline.
                                Box(
                                    modifier = Modifier
                                        .height(62.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .border(2.dp, Color.White, RoundedCornerShape(6.dp)),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    Row(
                                        modifier = Modifier.height(60.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        for (frame in frames) {
                                            Box(
                                                modifier = Modifier
                                                    .size(45.dp, 60.dp),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Image(
                                                    bitmap = frame.bitmap.asImageBitmap(),
                                                    contentDescription = null,
                                                    modifier = Modifier.fillMaxSize(),
                                                    contentScale = ContentScale.Crop
                                                )
                                            }
                                        }
                                    }
                                }

                                // Lets the last frame scroll up to the center line.
                                Spacer(modifier = Modifier.width(containerHalfWidthDp))
                            }
                        }

                        // 中线指示
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(2.dp)
                                .fillMaxHeight()
                                .background(Color.White)
                        )
                    }
                }
            }

            // Shown only while frames are being parsed and no album image exists.
            if (isParsing && albumCoverBitmap == null) {
                LoadingDialog(visible = true, title = "获取封面中...")
            }
        }
    }
}

/**
 * Pan-and-zoom viewer over a fixed 3:4 frame. The image is laid out with ContentScale.Fit and then
 * scaled and moved through graphicsLayer, whose default pivot is the center; the clamping and crop
 * math below rely on that pivot.
 */
@Composable
fun ZoomableCoverImage(
    bitmap: Bitmap,
    cropRequestKey: Int,
    onCropped: (Bitmap) -> Unit,
    modifier: Modifier = Modifier
) {
    // scale is relative to the Fit size, and offsetX and offsetY move the image center away from
    // the container center in pixels. They are not keyed to bitmap, so the clamp effect below
    // refits them when the bitmap changes.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // Zero until the first layout; both effects and the gesture handler return early while either
    // side is zero.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Read by the gesture handler; keyed on bitmap so a new bitmap brings new dimensions.
    val bitmapSize by remember(bitmap) { mutableStateOf(IntSize(bitmap.width, bitmap.height)) }

    // contentScale = Fit 的情况下，用当前显示尺寸推导出“最小缩放比例”（最大缩小）
    // 确保容器里框起来的区域始终能填满 bitmap，避免黑边
    LaunchedEffect(containerSize, bitmap) {
        val bitmapW = bitmap.width.toFloat()
        val bitmapH = bitmap.height.toFloat()
        val containerW = containerSize.width.toFloat()
        val containerH = containerSize.height.toFloat()
        if (bitmapW <= 0f || bitmapH <= 0f || containerW <= 0f || containerH <= 0f) return@LaunchedEffect

        // Same factor Fit applies, the smaller ratio so the whole bitmap fits: a 1000x1500
        // container and a 1920x1080 bitmap give min(0.521, 1.389) = 0.521, a 1000x562.5 base
        // image.
        val baseFit = min(containerW / bitmapW, containerH / bitmapH)
        val baseW = bitmapW * baseFit
        val baseH = bitmapH * baseFit

        // In that example the box is 1000x1333.3 at top 83.3, so minScale is max(1000/1000,
        // 1333.3/562.5) = 2.37: the landscape frame must be enlarged 2.37 times to cover it, and
        // maxScale stays 4.
        val rect = computeCropRectScreen(containerW, containerH, CROP_TARGET_RATIO)

        // 最小缩放：刚好能覆盖 cropRect（否则框里会出现空白）
        val minScale = max(rect.width / baseW, rect.height / baseH).coerceAtLeast(1f)
        // 最大缩放上限放到 4x
        val maxScale = max(4f, minScale)

        // Keeps the user's zoom when it is still within range for the new size.
        val newScale = scale.coerceIn(minScale, maxScale)

        // 位移约束：限制“视觉中心”的平移范围
        val scaledW = baseW * newScale
        val scaledH = baseH * newScale
        // With the image center at container center plus offset, its right edge must stay at or
        // past rect.right and its left edge at or before rect.left; solving gives these bounds. At
        // scale 2.37 in the example, X ranges from -685 to 685 while both Y bounds are 0, locking
        // vertical panning.
        val minOffsetX = (rect.right - scaledW / 2f) - (containerW / 2f)
        val maxOffsetX = (rect.left + scaledW / 2f) - (containerW / 2f)
        val minOffsetY = (rect.bottom - scaledH / 2f) - (containerH / 2f)
        val maxOffsetY = (rect.top + scaledH / 2f) - (containerH / 2f)

        val newOffsetX = clampFloat(offsetX, minOffsetX, maxOffsetX)
        val newOffsetY = clampFloat(offsetY, minOffsetY, maxOffsetY)

        if (newScale != scale || newOffsetX != offsetX || newOffsetY != offsetY) {
            scale = newScale
            offsetX = newOffsetX
            offsetY = newOffsetY
        }
    }

    // 裁剪：按“显示变换”在原图上裁，cropRequestKey 变化时触发一次
    LaunchedEffect(cropRequestKey, containerSize, bitmap) {
        // A positive key means the next button was tapped at least once; it stays positive, so
        // later container or bitmap changes crop again and call onCropped.
        if (cropRequestKey <= 0) return@LaunchedEffect
        if (containerSize.width <= 0 || containerSize.height <= 0) return@LaunchedEffect

        val cropTopPx = with(density) { CROP_TOP_PADDING.toPx() }
        val cropBottomPx = with(density) { CROP_BOTTOM_PADDING.toPx() }

        // Uses scale and offsets as they are when the effect starts; a null result leaves
        // onCropped uncalled.
        val cropped = cropBitmapByTransform(
            bitmap = bitmap,
            containerSize = containerSize,
            cropTopPx = cropTopPx,
            cropBottomPx = cropBottomPx,
            scale = scale,
            offsetX = offsetX,
            offsetY = offsetY
        )
        if (cropped != null) onCropped(cropped)
    }

    // 手势检测
    Box(
        modifier = modifier
            .onGloballyPositioned { containerSize = it.size }
            .pointerInput(bitmap, containerSize) {
                // panZoomLock = false allows pan and zoom in one gesture. The centroid and
                // rotation are ignored, so zoom pivots about the container center, matching the
                // graphicsLayer pivot. The pointerInput keys restart this handler with the new
                // sizes.
                detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    val bitmapW = bitmapSize.width.toFloat()
                    val bitmapH = bitmapSize.height.toFloat()
                    val containerW = containerSize.width.toFloat()
                    val containerH = containerSize.height.toFloat()
                    if (bitmapW <= 0f || bitmapH <= 0f || containerW <= 0f || containerH <= 0f) {
                        return@detectTransformGestures
                    }

                    val baseFit = min(containerW / bitmapW, containerH / bitmapH)
                    val baseW = bitmapW * baseFit
                    val baseH = bitmapH * baseFit
                    val rect = computeCropRectScreen(containerW, containerH, CROP_TARGET_RATIO)

                    // 缩放与平移都限制在裁剪框始终被图片覆盖的范围内
                    val minScale = max(rect.width / baseW, rect.height / baseH).coerceAtLeast(1f)
                    val maxScale = max(4f, minScale)
                    // zoom is a factor per gesture event, so multiplying accumulates the pinch;
                    // scale 2 with zoom 1.1 gives 2.2 before clamping.
                    val newScale = (scale * zoom).coerceIn(minScale, maxScale)

                    // Bounds use the new scale, so zooming out also pulls the offset back until
                    // the crop box is covered again.
                    val halfW = baseW * newScale / 2f
                    val halfH = baseH * newScale / 2f
                    scale = newScale
                    // Pan is added in screen pixels regardless of scale, so the image follows the
                    // finger one to one.
                    offsetX = clampFloat(
                        offsetX + pan.x,
                        rect.right - halfW - containerW / 2f,
                        rect.left + halfW - containerW / 2f
                    )
                    offsetY = clampFloat(
                        offsetY + pan.y,
                        rect.bottom - halfH - containerH / 2f,
                        rect.top + halfH - containerH / 2f
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // 图片展示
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

        // 覆盖层：上下遮罩 + 裁剪标注框
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 上遮罩
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFF626264))
            )

            // 裁剪标注框
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(CROP_TARGET_RATIO)
                    .border(1.dp, Color.White)
            )

            // 下遮罩
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFF626264))
            )
        }

        // 提示：拖动或缩放
        Text(
            text = "拖动或双指缩放选择封面显示区域",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = CROP_TOP_PADDING - 30.dp),
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Inverts the display transform: each edge of the screen crop box maps to a bitmap coordinate. The
 * area is clipped to the bitmap, cut out, padded to 3:4 when rounding moved the ratio, and scaled
 * to 720x960. Returns null when a size is not positive, the clipped area is empty or
 * Bitmap.createBitmap throws.
 */
private fun cropBitmapByTransform(
    bitmap: Bitmap,
    containerSize: IntSize,
    cropTopPx: Float,
    cropBottomPx: Float,
    scale: Float,
    offsetX: Float,
    offsetY: Float
): Bitmap? {
    val bitmapW = bitmap.width.toFloat()
    val bitmapH = bitmap.height.toFloat()
    if (bitmapW <= 0f || bitmapH <= 0f) return null
    val containerW = containerSize.width.toFloat()
    val containerH = containerSize.height.toFloat()
    if (containerW <= 0f || containerH <= 0f) return null

    // contentScale = Fit：baseFit 是“基准缩放”
    val baseFit = min(containerW / bitmapW, containerH / bitmapH)
    // s turns bitmap pixels into screen pixels; the 0.01 floor keeps mapX and mapY from dividing
    // by zero.
    val s = baseFit * scale.coerceAtLeast(0.01f)

    // 图片视觉中心点（容器坐标）
    val cx = containerW / 2f + offsetX
    val cy = containerH / 2f + offsetY

    // 屏幕裁剪框
    val rect = computeCropRectScreen(containerW, containerH, CROP_TARGET_RATIO)

    // 屏幕坐标映射回原图坐标
    fun mapX(xScreen: Float) = (xScreen - cx) / s + bitmapW / 2f
    // Inverse of screen = center + (bitmap - half size) * s. In the earlier example at scale 2.37
    // with no offset, s = 1.235; box edges 0 and 1000 map to x 555 and 1365, and 83.3 and 1416.7
    // map to y 0 and 1080, an 810x1080 area that is exactly 3:4.
    fun mapY(yScreen: Float) = (yScreen - cy) / s + bitmapH / 2f

    val leftImg = mapX(rect.left)
    val rightImg = mapX(rect.right)
    val topImg = mapY(rect.top)
    val bottomImg = mapY(rect.bottom)

    // min and max keep the edges ordered and clip them to the bitmap, so a box that reaches past
    // the image loses only the outside part.
    val left = max(0f, min(leftImg, rightImg))
    val right = min(bitmapW, max(leftImg, rightImg))
    val top = max(0f, min(topImg, bottomImg))
    val bottom = min(bitmapH, max(topImg, bottomImg))

    val cropWidthPx = (right - left).roundToInt()
    val cropHeightPx = (bottom - top).roundToInt()
    if (cropWidthPx <= 0 || cropHeightPx <= 0) return null

    // cropWidthPx never exceeds bitmap.width, so the upper bound is not negative, and the clamp
    // keeps left plus width inside the bitmap after rounding.
    val safeLeft = left.roundToInt().coerceIn(0, bitmap.width - cropWidthPx)
    val safeTop = top.roundToInt().coerceIn(0, bitmap.height - cropHeightPx)

    val cropped = try {
        Bitmap.createBitmap(bitmap, safeLeft, safeTop, cropWidthPx, cropHeightPx)
    } catch (e: Exception) {
        null
    } ?: return null

    // 即使取整导致不再是 3:4，也强制补边到 3:4，避免输出被意外拉伸
    val targetRatio = CROP_TARGET_RATIO
    // Within 0.001 the crop is accepted as is, e.g. 809x1080 (0.7491), and the final scaling
    // absorbs the difference.
    val currentRatio = cropWidthPx.toFloat() / cropHeightPx.toFloat()
    val epsilon = 0.001f
    val ratioAligned = if (kotlin.math.abs(currentRatio - targetRatio) < epsilon) {
        cropped
    } else {
        val minOutW = cropWidthPx
        val minOutH = cropHeightPx
        // Padding only enlarges the crop: if the width implies a taller height, black rows are
        // added, otherwise black columns. Example: 800x1080 wants height 1067, less than 1080, so
        // the output becomes 810x1080 with the crop drawn 5px from the left; 810x1000 becomes
        // 810x1080 with 40px bands above and below.
        val desiredH = (minOutW.toFloat() / targetRatio).roundToInt()

        val outW: Int
        val outH: Int
        if (desiredH >= minOutH) {
            outW = minOutW
            outH = desiredH
        } else {
            outH = minOutH
            outW = (minOutH.toFloat() * targetRatio).roundToInt()
        }

        // bitmap.config can be null, so ARGB_8888 is the fallback format.
        val out = Bitmap.createBitmap(outW, outH, bitmap.config ?: Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawColor(AndroidColor.BLACK)
            drawBitmap(cropped, (outW - minOutW) / 2f, (outH - minOutH) / 2f, null)
        }
        out
    }

    // 输出统一缩放到封面分辨率
    val targetWidthPx = COVER_OUTPUT_WIDTH
    val targetHeightPx = COVER_OUTPUT_HEIGHT

    // Filtered scaling is skipped when the size already matches; the 810x1080 example is reduced
    // to 720x960.
    return if (ratioAligned.width != targetWidthPx || ratioAligned.height != targetHeightPx) {
        Bitmap.createScaledBitmap(ratioAligned, targetWidthPx, targetHeightPx, true)
    } else {
        ratioAligned
    }
}
