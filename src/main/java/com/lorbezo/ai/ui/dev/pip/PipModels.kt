/*
 * Places a picture-in-picture rectangle inside a background of a given pixel size, and holds the
 * shared animation time and border colour presets. computePipRect first builds a float rectangle
 * from the config's mode, then snaps its corner and size down to even pixels and trims it to fit
 * the background.
 */
package com.lorbezo.ai.ui.dev.pip

import android.graphics.Color
import android.graphics.RectF

/** 画中画动画时长（秒）。 */
const val PIP_ANIMATION_DURATION_SEC: Float = 0.5f

/** 边框预设颜色。 */
val PIP_BORDER_PRESET_COLORS: List<Int> = listOf(
    0xFFFFFFFF.toInt(),
    0xFF000000.toInt(),
    Color.rgb(0xFF, 0x57, 0x57),
    Color.rgb(0xFF, 0xA5, 0x00),
    Color.rgb(0xFF, 0xD7, 0x00),
    Color.rgb(0x4C, 0xAF, 0x50),
    Color.rgb(0x21, 0x96, 0xF3),
    Color.rgb(0x9C, 0x27, 0xB0)
)

/** 在背景坐标系中的左上角与尺寸。 */
fun computePipRect(
    config: PipConfig,
    bgWidth: Int,
    bgHeight: Int,
    pipAspect: Float
): RectF {
    // A zero or negative background size gives an empty rectangle instead of being divided or
    // clamped against.
    if (bgWidth <= 0 || bgHeight <= 0) return RectF(0f, 0f, 0f, 0f)
    val bw = bgWidth.toFloat()
    val bh = bgHeight.toFloat()
    val full = RectF(0f, 0f, bw, bh)

    val rect = when (config.mode) {
        PipMode.FULLSCREEN -> full
        PipMode.CENTER_LANDSCAPE -> {
            val pipW = (config.sizeRatio * bw).coerceAtLeast(2f)
            // Height follows width through the aspect ratio, whose floor of 0.01 keeps the
            // division finite. For example, a 1920x1080 background with ratio 0.5 and aspect 16/9
            // gives 960x540 at (480, 270).
            val pipH = (pipW / pipAspect.coerceAtLeast(0.01f)).coerceAtMost(bh - 2f)
            val left = (bw - pipW) / 2f
            val top = (bh - pipH) / 2f
            RectF(left, top, left + pipW, top + pipH)
        }
        PipMode.CENTER_PORTRAIT -> {
            val pipH = (config.sizeRatio * bh).coerceAtLeast(2f)
            val pipW = (pipH * pipAspect).coerceAtMost(bw - 2f)
            val left = (bw - pipW) / 2f
            val top = (bh - pipH) / 2f
            RectF(left, top, left + pipW, top + pipH)
        }
        PipMode.TOP -> {
            val pipW = (config.sizeRatio * bw).coerceAtLeast(2f)
            val pipH = (pipW / pipAspect.coerceAtLeast(0.01f)).coerceAtMost(bh * 0.9f)
            val left = (bw - pipW) / 2f
            // TOP and BOTTOM keep a gap of 4% of the background height from their edge.
            val top = bh * 0.04f
            RectF(left, top, left + pipW, top + pipH)
        }
        PipMode.BOTTOM -> {
            val pipW = (config.sizeRatio * bw).coerceAtLeast(2f)
            val pipH = (pipW / pipAspect.coerceAtLeast(0.01f)).coerceAtMost(bh * 0.9f)
            val left = (bw - pipW) / 2f
            val top = bh - pipH - bh * 0.04f
            RectF(left, top, left + pipW, top + pipH)
        }
        // Custom ratios are fractions of the background and may run past its edge, which the
        // trimming below cuts back.
        PipMode.CUSTOM -> {
            val width = (config.customWidthRatio * bw).coerceAtLeast(2f)
            val height = (config.customHeightRatio * bh).coerceAtLeast(2f)
            val l = bw * config.customLeftRatio
            val t = bh * config.customTopRatio
            RectF(l, t, l + width, t + height)
        }
    }

    // 对齐到偶数像素，并限制在背景范围内
    val left = (rect.left.toInt() / 2 * 2).coerceIn(0, bgWidth - 2)
    val top = (rect.top.toInt() / 2 * 2).coerceIn(0, bgHeight - 2)
    // Int conversion truncates and /2*2 then rounds down to even, so 481.7 becomes 480; the size
    // never drops below 2.
    val width = (rect.width().toInt() / 2 * 2).coerceAtLeast(2)
    val height = (rect.height().toInt() / 2 * 2).coerceAtLeast(2)
    // Width and height are cut so the right and bottom edges stay within the background.
    val w = minOf(width, bgWidth - left)
    val h = minOf(height, bgHeight - top)
    return RectF(left.toFloat(), top.toFloat(), (left + w).toFloat(), (top + h).toFloat())
}
