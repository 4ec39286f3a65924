/*
 * Handles a color pick: stores the index in the shared selection, then reports the current show
 * flag and the color at that index to the callback. The index must lie within colorList.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ColorIndexSelect(
    private val callback: SubtitleManagerCallback?,
    private val colorList: List<Color>,
    private val selectedColorIndex: MutableState<Int>,
    private val isSubtitleShow: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        selectedColorIndex.value = it
        callback?.onSubtitleSettingsChanged(
            isSubtitleShow.value,
            colorList[it]
        )
    }
}
