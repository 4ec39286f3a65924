/*
 * Collects the WAV upload flow and forwards each successful result to the uploader's
 * upload-success handler, ignoring every other state; collectLatest drops an older value's block
 * when a newer one arrives.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.collectLatest

/**
 * WAV 上传流收集器：监听 WAV 上传状态，成功时交给上传成功处理。
 */
class WavUploadFlowCollector(
    private val uploader: VideoClipUploader
) {
    suspend fun collect() {
        uploader.recordViewModel.wavUploadFlow.collectLatest { result ->
            if (result is UiState.Success) {
                uploader.handleUploadSuccess(result)
            }
        }
    }
}
