/*
 * Click handler that forwards its captured mode, permission launcher, context, coroutine scope and
 * mutable state holders to the top-level startRecording function. The holders are MutableState
 * objects, so any values startRecording writes into them are seen by every other reader of the
 * same holders.
 */
package com.lorbezo.ai.ui.dev

import android.content.Context
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.dev.noise.NoiseAudioEngine
import com.lorbezo.ai.ui.dev.noise.NoiseMode
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class StartRecordingAction(
    private val mode: NoiseMode,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onToast: (String) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val hasMicPermissionState: MutableState<Boolean>,
    private val activeModeState: MutableState<NoiseMode?>,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val playingFileState: MutableState<File?>,
    private val states: MutableState<Map<NoiseMode, ModeUiState>>,
    private val engineRef: MutableState<NoiseAudioEngine?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position with mode last, so their order must match the parameter
        // list of startRecording.
        startRecording(
            permissionLauncher,
            onToast,
            context,
            scope,
            hasMicPermissionState,
            activeModeState,
            mediaPlayerRef,
            playingFileState,
            states,
            engineRef,
            mode
        )
    }
}
