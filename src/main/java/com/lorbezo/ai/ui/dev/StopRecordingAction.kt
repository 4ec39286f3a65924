/*
 * Click handler that passes the shared engine holder, per-mode state map, scope and active-mode
 * holder to stopRecording.
 */
package com.lorbezo.ai.ui.dev

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.dev.noise.NoiseAudioEngine
import com.lorbezo.ai.ui.dev.noise.NoiseMode
import kotlinx.coroutines.CoroutineScope

internal class StopRecordingAction(
    private val engineRef: MutableState<NoiseAudioEngine?>,
    private val states: MutableState<Map<NoiseMode, ModeUiState>>,
    private val scope: CoroutineScope,
    private val activeModeState: MutableState<NoiseMode?>,
) : () -> Unit {
    override fun invoke() {
        // Passing the holders rather than their values lets stopRecording see the engine and
        // active mode current at click time.
        stopRecording(engineRef, states, scope, activeModeState)
    }
}
