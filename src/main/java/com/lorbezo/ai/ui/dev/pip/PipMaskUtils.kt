/*
 * Renders the ARGB bitmaps that shape and decorate a picture-in-picture overlay: a white mask, a
 * stroked border frame, and a blurred shadow, plus PNG saving. All three builders share drawShape,
 * which picks the geometry from PipShape. The mask and frame match the overlay size. The shadow is
 * larger, and its padding is returned so the caller can position it.
 */
package com.lorbezo.ai.ui.dev.pip

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PipMaskUtils {

    /**
     * Pixels inside the shape become opaque white and the rest stay transparent, so the result can
     * serve as an alpha mask.
     */
    fun buildMaskBitmap(width: Int, height: Int, shape: PipShape, cornerRadiusPx: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        drawShape(canvas, paint, 0f, 0f, width.toFloat(), height.toFloat(), shape, cornerRadiusPx)
        return bitmap
    }

    fun buildFrameBitmap(
        width: Int,
        height: Int,
        shape: PipShape,
        cornerRadiusPx: Float,
        borderWidthPx: Float,
        borderColor: Int
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // A zero or negative border width still returns a transparent bitmap of the requested
        // size.
        if (borderWidthPx <= 0f) return bitmap
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = borderWidthPx
        }
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bitmap. For example, a width of 4 gives an inset of 2 and a corner radius of 20 shrinks
        // to 18.
        val inset = borderWidthPx / 2f
        drawShape(
            canvas,
            paint,
            left = inset,
            top = inset,
            right = width - inset,
            bottom = height - inset,
            shape = shape,
            cornerRadiusPx = max(0f, cornerRadiusPx - inset)
        )
        return bitmap
    }

    fun buildShadowBitmap(
        pipWidth: Int,
        pipHeight: Int,
        shape: PipShape,
        cornerRadiusPx: Float,
        shadowRadiusPx: Float,
        shadowDx: Float,
        shadowDy: Float,
        shadowColor: Int
    ): ShadowAsset {
        // Padding must fit the larger offset plus the blur spread plus 2 px. For example, dx 3, dy
        // 6 and radius 10 give 18, and an odd 19 is raised to 20.
        var padding = (max(abs(shadowDx), abs(shadowDy)) + shadowRadiusPx + 2f).toInt().coerceAtLeast(1)
        if (padding % 2 != 0) padding += 1
        val bitmap = Bitmap.createBitmap(
            pipWidth + padding * 2,
            pipHeight + padding * 2,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = shadowColor
            style = Paint.Style.FILL
            // Without a positive radius no mask filter is set, and the shadow is drawn with hard
            // edges.
            if (shadowRadiusPx > 0f) {
                maskFilter = BlurMaskFilter(shadowRadiusPx, BlurMaskFilter.Blur.NORMAL)
            }
        }
        // The shape sits at the overlay's position inside the padded bitmap, shifted by the shadow
        // offset.
        drawShape(
            canvas,
            paint,
            padding.toFloat() + shadowDx,
            padding.toFloat() + shadowDy,
            padding.toFloat() + shadowDx + pipWidth,
            padding.toFloat() + shadowDy + pipHeight,
            shape,
            cornerRadiusPx
        )
        return ShadowAsset(bitmap, padding)
    }

    /**
     * Parent directories are created first, and the same file is returned for chaining.
     */
    fun saveBitmapPng(bitmap: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        return file
    }

    private fun drawShape(
        canvas: Canvas,
        paint: Paint,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        shape: PipShape,
        cornerRadiusPx: Float
    ) {
        val rect = RectF(left, top, right, bottom)
        val previousStyle = paint.style
        val previousXfermode = paint.xfermode
        // For fills, SRC replaces destination pixels instead of blending with them. The original
        // xfermode is restored afterwards.
        if (previousStyle == Paint.Style.FILL) {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        // Any other PipShape value draws nothing and leaves the area transparent.
        when (shape) {
            PipShape.RECT -> canvas.drawRect(rect, paint)
            PipShape.ROUND_RECT -> {
                // The radius is clamped to half the shorter side. For example, 50 on a 100×60 rect
                // becomes 30, which gives pill-shaped ends.
                val radius = cornerRadiusPx.coerceIn(0f, min(rect.width(), rect.height()) / 2f)
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
            PipShape.CIRCLE -> {
                // The circle is inscribed around the rect's centre, so a non-square rect uses its
                // shorter side as the diameter.
                val radius = min(rect.width(), rect.height()) / 2f
                canvas.drawCircle(rect.centerX(), rect.centerY(), radius, paint)
            }
            else -> Unit
        }
        paint.xfermode = previousXfermode
    }

    /**
     * The padding is the margin on each side by which the bitmap exceeds the overlay size.
     */
    data class ShadowAsset(val bitmap: Bitmap, val padding: Int)
}
