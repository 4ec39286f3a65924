/*
 * Adapts a String MutableState into a change callback that stores each new range-replace duration
 * text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class RangeReplaceDurationUpdater(
    private val duration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        duration.value = it
    }
}
