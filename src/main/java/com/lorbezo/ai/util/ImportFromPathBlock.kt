/*
 * Prepares a video from a file path, processes it while forwarding progress and loading changes,
 * then reports the outcome on the main dispatcher.
 */
package com.lorbezo.ai.util

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFromPathBlock(
    context: Context,
    path: String,
    limitDuration: Boolean,
    validateMinResolution: Boolean,
    onAudioProgress: (Int) -> Unit,
    onLoadingChanged: (Boolean) -> Unit,
    onSuccess: (VideoImportManager.ImportResult) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    // Exceptions from either step become a failure result and go to onFailure.
    val result = runCatching {
        val prepared = VideoImportManager.prepareVideoFromPath(context, path, limitDuration, validateMinResolution)
        VideoImportManager.processImportedVideo(context, prepared, onAudioProgress, onLoadingChanged)
    }
    // Only the delivery of the result is moved to Main.
    withContext(Dispatchers.Main) {
        result.onSuccess(onSuccess).onFailure(onFailure)
    }
}
