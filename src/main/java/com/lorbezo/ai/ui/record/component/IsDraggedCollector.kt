/*
 * Mirrors a flow of interactions into a shared Boolean drag flag, which stays true from a drag's
 * Start until its Stop or Cancel.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 拖拽状态收集器
 * 处理用户拖拽交互，检测拖拽开始/停止/取消事件。
 */
internal class IsDraggedCollector(
    private val isDragged: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Interactions other than these three drag events match no branch and leave the flag
        // unchanged.
        when (interaction) {
            is DragInteraction.Start -> isDragged.value = true
            is DragInteraction.Stop, is DragInteraction.Cancel -> isDragged.value = false
        }
    }
}
