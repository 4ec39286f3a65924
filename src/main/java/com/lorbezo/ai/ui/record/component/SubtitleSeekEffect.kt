/*
 * Seeks playback to a subtitle's start time after a short pause, but only while the user is
 * scrolling and the index falls inside the displayed list.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorbezo.ai.bean.SubtitleInfo
import kotlinx.coroutines.delay

/**
 * 延迟后跳转到字幕位置
 * 用户滚动字幕时，等待100ms后跳转到该字幕的开始时间
 */
suspend fun seekToSubtitleAfterDelay(
    index: Int,
    callback: SubtitleManagerCallback?,
    isUserScrolling: MutableState<Boolean>,
    displayList: State<List<SubtitleInfo>>
) {
    if (!isUserScrolling.value || index !in displayList.value.indices) return
    
    // The start time is read before the delay, so a change to the list during the pause does not
    // change where playback seeks.
    val startTime = displayList.value[index].start_time
    delay(100) // 延迟100ms后跳转
    callback?.onSeekTo(startTime)
}
