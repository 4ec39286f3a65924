/*
 * Hands an import result that was already computed to the success or failure callback on the main
 * dispatcher.
 */
package com.lorbezo.ai.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deliverImportFromUriResult(
    result: Result<VideoImportManager.ImportResult>,
    onSuccess: (VideoImportManager.ImportResult) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    withContext(Dispatchers.Main) {
        // Exactly one of the two callbacks runs, chosen by whether the result is a success.
        result.onSuccess(onSuccess).onFailure(onFailure)
    }
}
