/*
 * Stores a rectangle by its four float edges.
 */
package com.lorbezo.ai.ui.cover

internal data class CropRectScreen(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Recomputed on each read; nothing orders the edges, so left 10 and right 4 give -6.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
