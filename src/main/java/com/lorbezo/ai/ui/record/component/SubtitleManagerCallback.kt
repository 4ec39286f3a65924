/*
 * Declares the events a subtitle manager reports to its host; the last three members have empty
 * default bodies, so implementers may skip them.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.ui.graphics.Color
import com.lorbezo.ai.bean.SubtitleInfo

interface SubtitleManagerCallback {
    fun onCollapseClicked()
    /**
     * editedTimeRanges defaults to empty, and compositionItems may be null.
     */
    fun onDeleteConfirmed(
        items: List<SubtitleInfo>,
        compositionItems: List<SubtitleInfo>?,
        editedTimeRanges: List<LongRange> = emptyList()
    )
    fun onSubtitleSettingsChanged(enabled: Boolean, color: Color)
    fun onPlayPauseClicked(isPlaying: Boolean)
    fun onSeekTo(timeMs: Long)
    /** 编辑字幕某个时间区间后回调 */
    fun onSubtitleEditedAt(startMs: Long, endMs: Long) {}
    /** 诊断埋点：附带事件名与当前字幕列表 */
    fun onTimelineDiagnostic(event: String, items: List<SubtitleInfo>) {}
    /** 定位请求处理完毕后回调 */
    fun onLocateConsumed() {}
}
