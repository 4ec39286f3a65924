/*
 * Reads the aspect ratio of a PAG template's replaceable image off the main thread and draws a
 * Compose overlay that masks everything outside a crop rectangle of that ratio.
 * rememberPipCropRatio returns a default ratio at once (the template's aspectRatio, else 9:16) and
 * replaces it when the IO read finishes, or keeps it if the read fails. PipCropOverlay takes that
 * ratio, measures its container and gets the pixel rectangle from computeCropRectScreen. It then
 * paints a translucent mask, a border, corner marks and an optional hint in the band above the
 * rectangle.
 */
package com.lorbezo.ai.ui.pip

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.libpag.PAGFile
import org.libpag.PAGLayoutOptions

/**
 * 从 PAG 文件读取第一个可替换图片层在画布中的宽高比 (宽/高)。
 *
 *  - 用 PAGFile.getDisplayMatrix 拿到 composition→画布的矩阵;
 *  - 调 getEditableImageDisplayBounds(0, matrix, 0.0) 取第一个非空 bounds;
 *  - 取不到时退化: 用 getDisplayBounds 的宽高比, 再不行用 PAG 文件自身宽高比;
 *  - 读取失败或尺寸无效时返回 null (调用方用 aspectRatio 兜底)。
 *
 * 在 IO 线程调用。
 */
private fun computePagEditableImageRatio(context: Context, assetPath: String): Float? {
    // Any exception from loading or from the PAG calls becomes null through getOrNull; the bare
    // `return null` statements leave the whole function directly, which also gives null.
    return runCatching {
        val file = PAGFile.Load(context.assets, assetPath) ?: return null
        val w = file.width()
        val h = file.height()
        // Sizes of zero or below are rejected here, so the divisions further down never divide by
        // a zero file dimension.
        if (w <= 0 || h <= 0) return null

        // 优先: 显示矩阵 + 可编辑图片显示边界
        val mapMode = PAGLayoutOptions().apply {
            contentMode = 3
            alignment = 0
        }
        // The target canvas is the file's own width and height, so the bounds below are measured
        // against the composition's native size.
        val matrix = file.getDisplayMatrix(w, h, mapMode)
        // Index 0 is the first editable image; the numImages check avoids asking for it when the
        // file has none.
        val bounds = if (file.numImages() > 0) file.getEditableImageDisplayBounds(0, matrix, 0.0) else null
        // Zero-sized rects are skipped; for example, a first valid rect of 720×1280 yields 0.5625.
        val firstRect = bounds?.firstOrNull { it.width() > 0f && it.height() > 0f }
        if (firstRect != null) {
            return@runCatching firstRect.width() / firstRect.height()
        }

        // 无候选: 退化为整体显示包围盒的宽高比
        val pagBounds = file.getDisplayBounds(w, h, mapMode)
        // Only the height is checked, because the height is the divisor here.
        if (pagBounds != null && pagBounds.height() > 0) {
            return@runCatching pagBounds.width() / pagBounds.height()
        }

        // 再退化: PAG 文件自身宽高比
        return@runCatching w.toFloat() / h
    }.getOrNull()
}

/**
 * 异步 (IO) 读取 PAG 可替换图片的宽高比, 失败时用模板 aspectRatio 兜底; 无模板时默认 9:16
 */
@Composable
fun rememberPipCropRatio(template: PipTemplate?): Float {
    val context = LocalContext.current
    // For example, with no template this is 0.5625. It is also the initial value shown while the
    // IO read is running.
    val defaultRatio = (template?.aspectRatio ?: (9f / 16f))
    val assetPath = template?.assetPath
    // The producer is keyed only on assetPath, so it restarts when the asset changes. A new
    // aspectRatio with the same asset does not restart it.
    val computed = produceState(initialValue = defaultRatio, assetPath) {
        if (assetPath.isNullOrEmpty()) {
            value = defaultRatio
            return@produceState
        }
        // The value is assigned once, after the IO work. A null result from the reader falls back
        // to defaultRatio.
        value = withContext(Dispatchers.IO) {
            computePagEditableImageRatio(context, assetPath) ?: defaultRatio
        }
    }
    return computed.value
}

/**
 * 在容器中按 [targetRatio] 宽高比绘制裁切框,
 * 四周用半透明遮罩, 并绘制边框和四角指示。
 *
 * @param targetRatio 裁切框宽高比 (宽/高)
 * @param hint 裁切框上方的提示文案, 为空时不显示
 */
@Composable
fun PipCropOverlay(
    targetRatio: Float,
    modifier: Modifier = Modifier,
    maskColor: Color = Color(0xCC1A1A1A),
    hint: String? = "拖动或双指缩放选择显示区域"
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val containerWidth = with(density) { maxWidth.toPx() }
        val containerHeight = with(density) { maxHeight.toPx() }
        // With an unmeasured or zero-sized container, nothing is drawn, including the hint.
        if (containerWidth <= 0f || containerHeight <= 0f) return@BoxWithConstraints

        // The rect is in container pixels. Its top edge also sets the height of the hint band
        // below.
        val rect = computeCropRectScreen(containerWidth, containerHeight, targetRatio)

        // 裁切框上方区域的高度, 用于放置提示文案
        val hintHeight = with(density) { rect.top.toDp() }

        // The keys rebuild the draw lambda only when the rect, colour or container size change, so
        // recompositions with equal values reuse it.
        val onDraw: DrawScope.() -> Unit = remember(rect, maskColor, containerWidth, containerHeight) {
            {
                val l = rect.left
                val t = rect.top
                val r = rect.right
                val b = rect.bottom

                // 四周遮罩 (四个矩形)
                drawRect(maskColor, Offset(0f, 0f), androidx.compose.ui.geometry.Size(containerWidth, t.coerceAtLeast(0f)))
                // The bottom band spans the full width. The side bands below cover only the rect's
                // height, so no two translucent rects overlap and darken a corner.
                drawRect(
                    maskColor,
                    Offset(0f, b),
                    androidx.compose.ui.geometry.Size(containerWidth, (containerHeight - b).coerceAtLeast(0f))
                )
                // coerceAtLeast keeps every size at zero or above, even if the rect reaches past
                // the container.
                drawRect(
                    maskColor,
                    Offset(0f, t),
                    androidx.compose.ui.geometry.Size(l.coerceAtLeast(0f), (b - t).coerceAtLeast(0f))
                )
                drawRect(
                    maskColor,
                    Offset(r, t),
                    androidx.compose.ui.geometry.Size((containerWidth - r).coerceAtLeast(0f), (b - t).coerceAtLeast(0f))
                )

                // These dp values convert with the DrawScope density. For example, at density 2,
                // cornerStroke is 6px.
                val strokePx = 1.dp.toPx()
                val cornerLen = 18.dp.toPx()
                val cornerStroke = 3.dp.toPx()

                // 主体边框
                drawRect(
                    color = Color(0x80FFFFFF),
                    topLeft = Offset(l, t),
                    size = androidx.compose.ui.geometry.Size(rect.width, rect.height),
                    style = Stroke(width = strokePx)
                )

                // 四角 L 型固定指示
                // 左上
                drawLine(Color.White, Offset(l, t + cornerStroke / 2f), Offset(l + cornerLen, t + cornerStroke / 2f), cornerStroke)
                // Each line is offset by half its stroke so the thick mark lies inside the rect
                // edge. With a 6px stroke, the line centre sits 3px inside and covers t to t+6.
                drawLine(Color.White, Offset(l + cornerStroke / 2f, t), Offset(l + cornerStroke / 2f, t + cornerLen), cornerStroke)
                // 右上
                drawLine(Color.White, Offset(r - cornerLen, t + cornerStroke / 2f), Offset(r, t + cornerStroke / 2f), cornerStroke)
                drawLine(Color.White, Offset(r - cornerStroke / 2f, t), Offset(r - cornerStroke / 2f, t + cornerLen), cornerStroke)
                // 左下
                drawLine(Color.White, Offset(l, b - cornerStroke / 2f), Offset(l + cornerLen, b - cornerStroke / 2f), cornerStroke)
                drawLine(Color.White, Offset(l + cornerStroke / 2f, b - cornerLen), Offset(l + cornerStroke / 2f, b), cornerStroke)
                // 右下
                drawLine(Color.White, Offset(r - cornerLen, b - cornerStroke / 2f), Offset(r, b - cornerStroke / 2f), cornerStroke)
                drawLine(Color.White, Offset(r - cornerStroke / 2f, b - cornerLen), Offset(r - cornerStroke / 2f, b), cornerStroke)
            }
        }
        // The canvas fills the whole container, so the mask coordinates match containerWidth and
        // containerHeight.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = onDraw)

        // 提示文案 (放在裁切框上方)
        if (!hint.isNullOrEmpty()) {
            // The box is as tall as the space above the rect and aligns its content to the bottom,
            // so the text sits 10dp above the crop box; if rect.top is 0, the box has no height.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(hintHeight),
                contentAlignment = Alignment.BottomCenter
            ) {
                Text(
                    text = hint,
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 10.dp)
                )
            }
        }
    }
}
