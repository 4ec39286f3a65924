/*
 * Automatic processing of a recorded video: idle, running with a saving-dialog flag, or completed
 * with its result.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.VideoAutoProcessResult

sealed interface RecordedVideoAutoProcessState {
    object Idle : RecordedVideoAutoProcessState

    data class Processing(val showSavingDialog: Boolean) : RecordedVideoAutoProcessState

    data class Completed(val result: VideoAutoProcessResult) : RecordedVideoAutoProcessState
}
