/*
 * Stores a new volume in shared state, then forwards it to the callback unclamped.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState

private class MusicVolumeChangeHandler(
    private val callback: MusicManagerCallback,
    private val volumeState: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        volumeState.value = value
        callback.onVolumeChanged(value)
    }
}
