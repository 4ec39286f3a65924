/*
 * Writes the new on/off value into shared state first, then notifies the callback, so listeners
 * see the updated state.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState

private class MusicSwitchChangeHandler(
    private val callback: MusicManagerCallback,
    private val isMusicEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isMusicEnabled.value = enabled
        callback.onMusicSwitchChanged(enabled)
    }
}
