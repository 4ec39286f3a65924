/*
 * Adapts a String MutableState into a change callback that stores each new range-replace start
 * text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class RangeReplaceStartUpdater(
    private val start: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        start.value = it
    }
}
