/*
 * Click handler that calls onStopRecord if isRecording was true when it was built, otherwise
 * onStartRecord.
 */
package com.lorbezo.ai.ui.dev

internal class ModeCardRecordToggle(
    private val isRecording: Boolean,
    private val onStopRecord: () -> Unit,
    private val onStartRecord: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isRecording) onStopRecord() else onStartRecord()
    }
}
