/*
 * Measures the first child at the strip width and full height, then places it at the strip's left
 * edge inside a box that fills the constraints.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * 裁剪条测量策略：根据裁剪窗口像素宽度放置裁剪条子节点。
 */
internal class StripMeasurePolicy(
    private val stripWidthPx: Float,
    private val stripLeftPx: Float,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The width is at least 1 px; for example, 0.4f rounds to 0 and becomes 1.
        val width = stripWidthPx.roundToInt().coerceAtLeast(1)
        // At least one child is needed, since first() throws on an empty list; any further
        // children are neither measured nor placed.
        val stripPlaceable = measurables.first().measure( // 用于确定裁剪条占位范围。
            Constraints.fixed(width, constraints.maxHeight)
        )
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // 按裁剪起始位置水平偏移裁剪条，实现“滚动裁剪窗口”。
            stripPlaceable.place(stripLeftPx.roundToInt(), 0)
        }
    }
}
