/*
 * Fills a lazy list with one row per displayed subtitle, reading the list once per call. A tap
 * seeks to the item's start time, and the delete toggle flips isSelected in the subtitle list
 * state. A long press sets the editing state, but only for items whose type isn't 1.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.lorbezo.ai.bean.SubtitleInfo

internal class SubtitleListContent(
    private val displayList: State<List<SubtitleInfo>>,
    private val themeColor: Color,
    private val currentSubtitleIndex: State<Int>,
    private val subtitleList: MutableState<List<SubtitleInfo>>,
    private val callback: SubtitleManagerCallback?,
    private val editingSubtitle: MutableState<SubtitleInfo?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = displayList.value
        lazyColumn.items(
            count = list.size,
            key = { index ->
                val item = list[index]
                Triple(item.start_time, item.end_time, index)
            },
            contentType = { index -> list[index].type }
        ) { index ->
            val item = list[index]
            // Compared by position in the displayed list, so currentSubtitleIndex must count
            // positions in that same list.
            val isPlaying = currentSubtitleIndex.value == index

            SubtitleItemRow(
                item = item,
                themeColor = themeColor,
                isPlaying = isPlaying,
                onToggleDelete = {
                    // Only the tapped instance is toggled, matched by identity
                    subtitleList.value = subtitleList.value.map {
                        if (it === item) it.copy(isSelected = !it.isSelected) else it
                    }
                },
                onClick = { callback?.onSeekTo(item.start_time) },
                onLongClick = {
                    if (item.type != 1) {
                        editingSubtitle.value = item
                    }
                }
            )
        }
    }
}
