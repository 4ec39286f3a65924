/*
 * Maps a tap position to a cursor index in the text, using the layout held in shared state, and
 * reports that index through the callback.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

internal class SplitCursorTextOffsetHandler(
    private val text: String,
    private val onCursorPositionChange: (Int) -> Unit,
    private val textLayoutResultState: MutableState<TextLayoutResult?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // With no layout yet, the tap is dropped.
        val layoutResult =
            textLayoutResultState.value
                ?: return
        // Clamped to the text, e.g. 12 on a 10-character text gives 10.
        val newCursorPosition =
            (layoutResult.getOffsetForPosition(offset))
                .coerceIn(0, text.length)
        onCursorPositionChange(newCursorPosition)
    }
}
