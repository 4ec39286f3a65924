/*
 * Bridges speech recognition engine callbacks to Compose state by posting every state change
 * through mainHandler. Partial and final results both update the transcription against
 * recordingInputSnapshot, a stop event finishes voice input, and an error restores the snapshot
 * text. ignoreAsrCallbacks works as a shared switch: while it is true, results are dropped and
 * stop or error events only reset the session flags.
 */
package com.lorbezo.ai.ui.aichat

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lorbezo.ai.service.asr.ASREngineListener

class AsrEngineCallbacks(
    private val mainHandler: Handler,
    private val hasStartedAsrSession: MutableState<Boolean>,
    private val ignoreAsrCallbacks: MutableState<Boolean>,
    private val viewModel: AiChatViewModel,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val shouldSendAfterAsrStop: MutableState<Boolean>,
    private val isInputMode: MutableState<Boolean>,
    private val isVoiceMode: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val willCancelRecording: MutableState<Boolean>,
    private val recordingInputSnapshot: MutableState<String>,
) : ASREngineListener {
    override fun onEngineStart(data: String) = Unit

    override fun onPartialResult(date: String) {
        // The flag is checked here to avoid posting at all, and again inside the post because it
        // can change between posting and the handler running.
        if (ignoreAsrCallbacks.value) {
            return
        }
        mainHandler.post {
            if (ignoreAsrCallbacks.value) {
                return@post
            }
            updateTranscriptionResult(viewModel, recordingInputSnapshot, date)
        }
    }

    override fun onFinalResult(data: String) {
        if (ignoreAsrCallbacks.value) {
            return
        }
        mainHandler.post {
            if (ignoreAsrCallbacks.value) {
                return@post
            }
            updateTranscriptionResult(viewModel, recordingInputSnapshot, data)
        }
    }

    override fun onEngineStop(data: String) {
        mainHandler.post {
            // This is cleared before the ignore check, so even an ignored stop marks the session
            // as ended.
            hasStartedAsrSession.value = false
            if (ignoreAsrCallbacks.value) {
                return@post
            }
            finishVoiceInputIfNeeded(
                viewModel,
                focusManager,
                keyboardController,
                context,
                shouldSendAfterAsrStop,
                isInputMode,
                isVoiceMode,
            )
        }
    }

    override fun onEngineError(data: String) {
        mainHandler.post {
            // The recording flags are reset unconditionally, so after an error no recording,
            // cancel or send-after-stop flag stays set, even when callbacks are ignored.
            shouldSendAfterAsrStop.value = false
            hasStartedAsrSession.value = false
            isRecording.value = false
            willCancelRecording.value = false
            if (ignoreAsrCallbacks.value) {
                return@post
            }
            // The input reverts to recordingInputSnapshot, which discards any partial
            // transcription, and then a short failure toast is shown.
            viewModel.updateInput(recordingInputSnapshot.value)
            Toast.makeText(context, "语音识别失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onVolumeLevel(date: String) = Unit
}
