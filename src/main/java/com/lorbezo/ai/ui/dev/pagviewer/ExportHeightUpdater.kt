/*
 * Adapts a String MutableState into a change callback that stores each new export height text.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ExportHeightUpdater(
    private val height: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        height.value = it
    }
}
