package com.lorbezo.ai.ui.dev

import java.io.File

internal class StopRecordingSuccessUpdate(private val before: ModeUiState, private val file: File) : ((ModeUiState) -> ModeUiState) {
    /**
     * Builds from the before snapshot and ignores the passed state, so later changes are dropped.
     */
    override fun invoke(it: ModeUiState): ModeUiState = before.copy(
        isRecording = false,
        level = 0f,
        // A file no larger than the 44-byte WAV header holds no audio
        resultFile = file.takeIf { f -> f.exists() && f.length() > 44 },
        message = if (file.exists()) "文件大小：${file.length() / 1024} KB" else "保存失败"
    )
}
