/*
 * Turns each horizontal drag step into a time delta scaled by the strip width, accumulates it in
 * float state so small steps are not lost, and reports the truncated milliseconds.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 时间轴裁剪条拖拽处理。
 *
 * 把屏幕横向拖拽距离转换为裁剪起点时间，更新 [trimStartFloat] 并通知 [onTrimStartChange]。
 */
internal suspend fun PointerInputScope.detectTrimDrag(
    stripWidthPx: Float,
    videoDurationMs: Long,
    trimStartFloat: MutableState<Float>,
    maxTrimMs: Long,
    onTrimStartChange: (Long) -> Unit,
) {
    detectHorizontalDragGestures { _, dragAmount ->
        // 取反：向左拖动裁剪条时裁剪起点后移，向右拖动时前移。
        val deltaMsInt = -(dragAmount / stripWidthPx) * videoDurationMs.toFloat()
        // Clamped to [0, maxTrimMs]; a negative maxTrimMs makes coerceIn throw.
        val nextStart = (trimStartFloat.value + deltaMsInt).coerceIn(0f, maxTrimMs.toFloat())
        trimStartFloat.value = nextStart
        onTrimStartChange(nextStart.toLong())
    }
}
