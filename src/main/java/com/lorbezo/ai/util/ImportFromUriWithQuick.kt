/*
 * Shows loading on the main thread, then prepares the video from the URI when quickImport is set.
 * The outcome goes back on the main thread through deliverImportResult, which also clears loading.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFromUriWithQuick(
    onLoadingChanged: (Boolean) -> Unit,
    quickImport: Boolean,
    context: Context,
    uri: Uri,
    limitDuration: Boolean,
    validateMinResolution: Boolean,
    onSuccess: (String) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    withContext(Dispatchers.Main) { showLoadingBeforeImport(onLoadingChanged) }
    val result = runCatching {
        // Any other mode fails inside runCatching, so onFailure receives this
        // IllegalArgumentException.
        if (!quickImport) {
            throw IllegalArgumentException("不支持的导入模式")
        }
        VideoImportManager.prepareVideoFromUri(context, uri, limitDuration, validateMinResolution)
    }
    withContext(Dispatchers.Main) { deliverImportResult(onLoadingChanged, result, onSuccess, onFailure) }
}
