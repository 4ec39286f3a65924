/*
 * Click handler that stops playback by passing the shared player and playing-file holders to
 * stopPlayback.
 */
package com.lorbezo.ai.ui.dev

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

internal class StopPlaybackAction(
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val playingFileState: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        stopPlayback(mediaPlayerRef, playingFileState)
    }
}
