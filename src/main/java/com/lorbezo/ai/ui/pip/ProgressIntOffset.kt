/*
 * Rounds a pixel x position into an IntOffset with y fixed at 0.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * 将像素进度转换为 Compose `offset` 所需的 IntOffset。
 */
internal class ProgressIntOffset(private val progressX: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Example: 12.5f becomes IntOffset(13, 0).
        return IntOffset(progressX.roundToInt(), 0)
    }
}
