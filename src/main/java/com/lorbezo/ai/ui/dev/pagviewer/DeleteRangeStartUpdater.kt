/*
 * Adapts a String MutableState into a change callback that stores each new delete-range start
 * text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class DeleteRangeStartUpdater(
    private val start: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        start.value = it
    }
}
