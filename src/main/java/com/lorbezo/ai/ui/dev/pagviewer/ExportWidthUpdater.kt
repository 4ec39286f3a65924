/*
 * Adapts a String MutableState into a change callback that stores each new export width text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ExportWidthUpdater(
    private val width: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        width.value = it
    }
}
