/*
 * Prepares the video from the URI and then processes it. Any exception from either step is
 * captured in a Result. Only the final outcome is switched to the main dispatcher, while the
 * progress and loading callbacks go straight into processing.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares and processes the video from [uri], then reports the outcome on the main thread.
 */
internal suspend fun importFromUriCoroutine(
    context: Context,
    uri: Uri,
    limitDuration: Boolean,
    validateMinResolution: Boolean,
    onAudioProgress: (Int) -> Unit,
    onLoadingChanged: (Boolean) -> Unit,
    onSuccess: (VideoImportManager.ImportResult) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    val result = runCatching {
        val prepared = VideoImportManager.prepareVideoFromUri(context, uri, limitDuration, validateMinResolution)
        VideoImportManager.processImportedVideo(context, prepared, onAudioProgress, onLoadingChanged)
    }
    // A Result holds either a value or an exception, so exactly one of onSuccess or onFailure
    // runs.
    withContext(Dispatchers.Main) {
        result.getOrNull()?.let(onSuccess)
        result.exceptionOrNull()?.let(onFailure)
    }
}
