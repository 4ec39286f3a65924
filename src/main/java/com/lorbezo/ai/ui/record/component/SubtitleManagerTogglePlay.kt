/*
 * Flips the shared playing flag first, then reports the new value to the callback, so true means
 * playback should now run.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState

internal class SubtitleManagerTogglePlay(
    private val callback: SubtitleManagerCallback?,
    private val isPlayingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isPlayingState.value = !isPlayingState.value
        callback?.onPlayPauseClicked(isPlayingState.value)
    }
}
