/*
 * Undoes deletions and text edits. It builds a restored list and works out which time ranges
 * change. It then runs PerformRestoreAction at once, or, when those ranges hold picture-in-picture
 * content, stores it and shows the confirm dialog.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.bean.SubtitleInfo

internal class RestoreConfirmAction(
    private val originalSubtitles: List<SubtitleInfo>,
    private val hasPipInTimeRanges: (List<LongRange>) -> Boolean,
    private val subtitleList: MutableState<List<SubtitleInfo>>,
    private val callback: SubtitleManagerCallback?,
    private val pendingPipAction: MutableState<() -> Unit>,
    private val showPipConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // 有原始字幕时，以原始字幕列表为基础恢复
        val restoredList = if (originalSubtitles.isNotEmpty()) {
            // Each entry is rebuilt from the snapshot, with deleted and selected flags cleared.
            // originalText wins when present; otherwise the snapshot's own text is kept.
            originalSubtitles.map { subtitle ->
                // 恢复原始文本，并清除选中和删除标记
                subtitle.copy(
                    isDeleted = false,
                    isSelected = false,
                    text = subtitle.originalText ?: subtitle.text
                )
            }
        } else {
            // 如果没有原始字幕，基于当前字幕列表恢复原文
            subtitleList.value.map { subtitle ->
                subtitle.copy(
                    isDeleted = false,
                    isSelected = false,
                    text = subtitle.originalText ?: subtitle.text
                )
            }
        }
        
        // 收集受影响的时间范围：包括被删除的字幕和文本被修改的字幕
        val affectedTimeRanges = if (originalSubtitles.isNotEmpty()) {
            // A snapshot entry counts as affected when no undeleted current entry has the same
            // start and end and a text equal to its original, with null read as empty. For
            // example, snapshot 1000..2000 "hi" against a current entry at 1000..2000 that is
            // deleted with text "" yields 1000..2000.
            originalSubtitles.mapNotNull { originalSubtitle ->
                val originalText = originalSubtitle.originalText ?: originalSubtitle.text ?: ""
                // Matching uses exact start and end times, so an entry whose times moved is also
                // reported as affected.
                val currentSubtitle = subtitleList.value.find { 
                    !it.isDeleted && 
                    it.start_time == originalSubtitle.start_time && 
                    it.end_time == originalSubtitle.end_time &&
                    (it.text ?: "") == originalText
                }
                
                if (currentSubtitle == null) {
                    // 当前列表中没有未删除且文本一致的字幕，添加其时间范围
                    LongRange(originalSubtitle.start_time, originalSubtitle.end_time)
                } else {
                    null
                }
            }
        } else {
            // 如果没有原始字幕，收集所有被删除的字幕以及文本被修改的字幕的时间范围
            subtitleList.value
                .mapNotNull { subtitle ->
                    val textChanged = (subtitle.text ?: "") != (subtitle.originalText ?: "")
                    // Without a snapshot, a range is affected if the entry is deleted or its text
                    // differs from originalText, with null on either side read as empty.
                    if (subtitle.isDeleted || textChanged) {
                        LongRange(subtitle.start_time, subtitle.end_time)
                    } else {
                        null
                    }
                }
        }
        
        val doRestore = PerformRestoreAction(restoredList, callback, affectedTimeRanges, subtitleList)
        
        // 受影响的时间范围内有画中画时，先弹窗确认
        if (hasPipInTimeRanges(affectedTimeRanges)) {
            pendingPipAction.value = doRestore
            showPipConfirmDialog.value = true
        } else {
            doRestore()
        }
    }
}
