/*
 * Renders one row of the picture-in-picture subtitle list. It reads the row's SubtitleInfo, takes
 * the highlight, selection and occupied flags from shared state, and passes them to
 * PipSubtitleRow. Checkbox changes go through toggleRangeSelection on the shared selectedIndices
 * list, and taps ask the callback to seek to the subtitle's start time.
 */
package com.lorbezo.ai.ui.record.component

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.ToastUtil

/** `itemContent = { index ->` 的 lambda 体 → class */
internal class PipSubtitleItemContent(
    private val items: List<Any?>,
    private val selectedIndices: SnapshotStateList<Int>,
    private val occupiedIndices: Set<Int>,
    private val themeColor: Color,
    private val currentSubtitleIndex: State<Int>,
    private val context: Context,
    private val callback: PipManagerCallback?
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        with(scope) {
            // The cast is unchecked, so an element at this index that is not a SubtitleInfo throws
            // ClassCastException.
            val info = items[index] as SubtitleInfo
            // Reading currentSubtitleIndex.value during composition makes rows recompose as
            // playback moves; for example, a value of 5 highlights only the row at index 5.
            val isCurrentInRow = currentSubtitleIndex.value == index
            val isSelected = selectedIndices.contains(index)
            val isOccupiedHere = occupiedIndices.contains(index)

            PipSubtitleRow(
                info = info,
                themeColor = themeColor,
                isHighlight = isCurrentInRow,
                isSelected = isSelected,
                isOccupied = isOccupiedHere,
                onSelectionChange = {
                    if (isOccupiedHere) {
                        // A row that already has a picture-in-picture insertion cannot be
                        // selected, so the toggle is skipped.
                        ToastUtil.showShortMessage(context,"该字幕已添加画中画，请先删除")
                        return@PipSubtitleRow
                    }
                    val toggled = toggleRangeSelection(selectedIndices, index)
                    if (!toggled) {
                        // A false result means toggleRangeSelection refused the change; the
                        // message says only the first or last selected row can be unchecked.
                        ToastUtil.showShortMessage(context,"只能从已选字幕的首尾行取消勾选")
                    }
                },
                onItemClick = {
                    callback?.onSeekTo(info.start_time)
                }
            )
        }
    }
}
