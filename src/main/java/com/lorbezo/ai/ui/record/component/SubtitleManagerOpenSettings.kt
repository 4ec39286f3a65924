/*
 * Switches the shared view state to the settings screen by writing the string "settings".
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState

internal class SubtitleManagerOpenSettings(
    private val currentViewState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentViewState.value = "settings"
    }
}
