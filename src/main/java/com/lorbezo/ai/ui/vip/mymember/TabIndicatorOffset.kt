/*
 * Offsets the tab indicator horizontally by the pixel value rounded to an integer, such as 12.6f
 * to 13, ignoring density and keeping y at zero.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TabIndicatorOffset(private val indicatorOffsetPx: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(x = indicatorOffsetPx.roundToInt(), y = 0)
    }
}
