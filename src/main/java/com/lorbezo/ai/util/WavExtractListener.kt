/*
 * Connects audio-extraction listener callbacks to a suspended coroutine. A finish resumes it with
 * the output path, an error resumes it with an exception, and progress is passed through.
 */
package com.lorbezo.ai.util

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class WavExtractListener(
    private val continuation: CancellableContinuation<String>,
    private val onProgress: (Int) -> Unit,
) : ExtraAudioListener {
    override fun dealError(errorMessage: String) {
        // Skips the resume once the continuation is cancelled or already resumed.
        if (!continuation.isActive) return
        // An empty message is replaced with a fixed default text.
        continuation.resumeWithException(
            IllegalStateException(errorMessage.ifEmpty { "音频处理失败" }),
        )
    }

    override fun dealProgress(progress: Int) {
        // This step has no active check, so progress can still arrive after cancellation.
        onProgress(progress)
    }

    override fun dealFinish(filePath: String) {
        if (!continuation.isActive) return
        continuation.resume(filePath)
    }
}
