/*
 * Drives the saving dialog from the recorded video auto-process state. Processing shows it only
 * when showSavingDialog is set. Completed dismisses it, passes the result to the activity and then
 * marks the result consumed in the view model.
 */
package com.lorbezo.ai.ui.record

/**
 * Collector used in startFlowCollection for the recorded video auto-process state.
 */
internal class VideoAutoProcessStateCollector(
    private val activity: RecordFinishActivity,
) : suspend (RecordedVideoAutoProcessState) -> Unit {
    override suspend fun invoke(state: RecordedVideoAutoProcessState) {
        when (state) {
            is RecordedVideoAutoProcessState.Idle -> {}
            is RecordedVideoAutoProcessState.Processing -> {
                if (state.showSavingDialog) {
                    com.lorbezo.ai.util.LoadingDialog.show(activity, "视频保存中")
                }
            }
            is RecordedVideoAutoProcessState.Completed -> {
                com.lorbezo.ai.util.LoadingDialog.dismiss()
                activity.handleVideoAutoProcessResult(state.result)
                // Consuming comes after the activity has handled the result.
                activity.recordViewModel.consumeRecordedVideoProcessResult()
            }
        }
    }
}
