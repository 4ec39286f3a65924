/*
 * Adapts a String MutableState into a change callback that stores each new delete-range duration
 * text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class DeleteRangeDurationUpdater(
    private val duration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        duration.value = it
    }
}
