/*
 * Handles the show-subtitles switch: stores the new flag and reports it to the callback together
 * with the color at the current selected index. That index must lie within colorList.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class SubtitleShowToggle(
    private val callback: SubtitleManagerCallback?,
    private val colorList: List<Color>,
    private val isSubtitleShow: MutableState<Boolean>,
    private val selectedColorIndex: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        isSubtitleShow.value = it
        callback?.onSubtitleSettingsChanged(
            it,
            colorList[selectedColorIndex.value]
        )
    }
}
