/*
 * Collects the WAV task flow from the record view model and passes only successful results to the
 * uploader's task-success handler; every other state is ignored.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.collectLatest

/**
 * WAV 任务流收集器：监听 WAV 任务状态，成功时交给任务成功处理。
 */
class WavTaskFlowCollector(
    private val uploader: VideoClipUploader
) {
    suspend fun collect() {
        uploader.recordViewModel.wavTaskFlow.collectLatest { result ->
            if (result is UiState.Success) {
                uploader.handleTaskSuccess(result)
            }
        }
    }
}
