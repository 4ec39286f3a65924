/*
 * Holds a crop rectangle's edges; width and height are derived from the opposite edges.
 */
package com.lorbezo.ai.ui.pip

/**
 * 画中画裁剪矩形。
 */
data class PipCropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val height: Float get() = bottom - top
    val width: Float get() = right - left
}
