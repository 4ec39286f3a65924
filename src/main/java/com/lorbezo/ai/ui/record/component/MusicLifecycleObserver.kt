/*
 * Pauses a MediaPlayer when the lifecycle owner pauses and restarts it on resume, remembering in
 * shared state whether it was playing. On resume it restarts only if it was playing and music is
 * still enabled, so switching music off while away keeps it silent.
 */
package com.lorbezo.ai.ui.record.component

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class MusicLifecycleObserver(
    private val mediaPlayer: MediaPlayer,
    private val wasPlayingBeforeBackground: MutableState<Boolean>,
    private val isMusicEnabled: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                try {
                    // Read before pause(), because after pause() isPlaying would return false.
                    wasPlayingBeforeBackground.value = mediaPlayer.isPlaying
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause()
                    }
                } catch (e: Exception) {
                    // Player errors are printed and swallowed, so lifecycle dispatch goes on.
                    e.printStackTrace()
                }
            }

            Lifecycle.Event.ON_RESUME -> {
                try {
                    if (wasPlayingBeforeBackground.value &&
                        isMusicEnabled.value
                    ) {
                        mediaPlayer.start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            else -> Unit
        }
    }
}
