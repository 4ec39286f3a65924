/*
 * Clears loading first, then passes the result's value to onSuccess or its exception to onFailure.
 */
package com.lorbezo.ai.util

internal fun deliverImportResult(
    onLoadingChanged: (Boolean) -> Unit,
    result: Result<String>,
    onSuccess: (String) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    onLoadingChanged(false)
    result.getOrNull()?.let(onSuccess)
    result.exceptionOrNull()?.let(onFailure)
}
