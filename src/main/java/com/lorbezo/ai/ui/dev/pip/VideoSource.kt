/*
 * Holds a picked video's path, name, pixel size and duration, and derives its width-to-height
 * ratio.
 */
package com.lorbezo.ai.ui.dev.pip

internal data class VideoSource(
    val path: String,
    val displayName: String,
    val widthPx: Int,
    val heightPx: Int,
    val durationMs: Long
) {
    val aspectRatio: Float
        get() = if (heightPx > 0) widthPx.toFloat() / heightPx else 1f
}
