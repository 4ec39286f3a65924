/*
 * Seeks playback to the start time of the subtitle at a given index while the user scrolls.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.bean.SubtitleInfo

/** 字幕列表滚动 effect 中对 `index` 的处理：用户滚动时跳转到对应字幕 → class */
internal class ScrollSeekEffect(
    private val displayList: List<SubtitleInfo>,
    private val callback: PipManagerCallback?,
    private val isUserScrolling: MutableState<Boolean>
) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        // Programmatic scrolls and out-of-range indices, such as -1, are ignored.
        if (isUserScrolling.value && index >= 0 && index < displayList.size) {
            callback?.onSeekTo(displayList[index].start_time)
        }
    }
}
