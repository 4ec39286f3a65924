/*
 * Click handler that starts playback of the captured state's resultFile. It does nothing when
 * resultFile is null.
 */
package com.lorbezo.ai.ui.dev

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

internal class PlayRecordingAction(
    private val uiState: ModeUiState,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val playingFileState: MutableState<File?>,
    private val onToast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // uiState is fixed at construction, so the file played is the one present when this action
        // was built.
        uiState.resultFile?.let { startPlayback(mediaPlayerRef, playingFileState, onToast, it) }
    }
}
