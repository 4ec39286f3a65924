/*
 * Starts deleting the selected subtitles. It builds the delete step and collects the time ranges
 * of the selected subtitles. If those ranges hold picture-in-picture content, it stores the step
 * in pendingPipAction and shows the confirm dialog. Otherwise it runs the step at once.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.bean.SubtitleInfo

internal class DeleteConfirmAction(
    private val hasPipInTimeRanges: (List<LongRange>) -> Boolean,
    private val callback: SubtitleManagerCallback?,
    private val subtitleList: MutableState<List<SubtitleInfo>>,
    private val pendingPipAction: MutableState<() -> Unit>,
    private val showPipConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val doDelete = PerformDeleteAction(callback, subtitleList)
        
        // 计算要删除的字幕的时间范围
        val selectedSubtitles = subtitleList.value.filter { it.isSelected }
        val affectedTimeRanges = selectedSubtitles.map { LongRange(it.start_time, it.end_time) }
        
        // 受影响的时间范围内有画中画时，先弹窗确认
        if (hasPipInTimeRanges(affectedTimeRanges)) {
            // Nothing in subtitleList changes here; the deletion only happens when this stored
            // action is later run.
            pendingPipAction.value = doDelete
            showPipConfirmDialog.value = true
        } else {
            doDelete()
        }
    }
}
