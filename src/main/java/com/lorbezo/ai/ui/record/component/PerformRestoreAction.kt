/*
 * Applies a precomputed restore: replaces the subtitle list state, then reports it to the callback
 * with no compressed list and with the time ranges the restore touches.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.bean.SubtitleInfo

internal class PerformRestoreAction(
    private val restoredList: List<SubtitleInfo>,
    private val callback: SubtitleManagerCallback?,
    private val affectedTimeRanges: List<LongRange>,
    private val subtitleList: MutableState<List<SubtitleInfo>>
) : () -> Unit {
    override fun invoke() {
        subtitleList.value = restoredList
        callback?.onDeleteConfirmed(restoredList, null, affectedTimeRanges)
    }
}
