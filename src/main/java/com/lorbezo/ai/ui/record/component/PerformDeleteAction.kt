/*
 * Marks the selected subtitles as deleted instead of removing them, so the list keeps its length
 * and every entry keeps its times. It then reports both the full list and a compressed form to the
 * callback.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.SubtitleTimelineUtil

internal class PerformDeleteAction(
    private val callback: SubtitleManagerCallback?,
    private val subtitleList: MutableState<List<SubtitleInfo>>
) : () -> Unit {
    override fun invoke() {
        // 诊断日志：记录选中的字幕
        callback?.onTimelineDiagnostic(
            "DELETE_SELECTED",
            subtitleList.value.filter { it.isSelected }
        )
        
        // 选中的字幕清空文本并标记为已删除
        val deleted = subtitleList.value.map {
            if (it.isSelected) {
                // Emptying the text and clearing the selection means a second run finds nothing
                // selected and changes no entry.
                it.copy(
                    isDeleted = true,
                    isSelected = false,
                    text = ""
                )
            } else {
                it
            }
        }
        // 诊断日志：记录删除结果（原始和压缩后）
        val compressed = SubtitleTimelineUtil.compressForComposition(deleted)
        callback?.onTimelineDiagnostic("DELETE_ORIGINAL_RESULT", deleted)
        callback?.onTimelineDiagnostic("DELETE_COMPRESSED_RESULT", compressed)
        // The state is written before onDeleteConfirmed, so the callback already sees the updated
        // list in subtitleList.
        subtitleList.value = deleted
        // 传递删除后的字幕列表和压缩后的字幕列表
        callback?.onDeleteConfirmed(deleted, compressed)
    }
}
