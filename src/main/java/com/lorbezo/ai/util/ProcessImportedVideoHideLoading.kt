/*
 * Hides the loading state by passing false to the given callback.
 */
package com.lorbezo.ai.util

internal fun processImportedVideoHideLoading(onLoadingChanged: (Boolean) -> Unit) {
    onLoadingChanged(false)
}
