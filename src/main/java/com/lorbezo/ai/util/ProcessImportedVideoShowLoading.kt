/*
 * Shows the loading state by passing true to the given callback.
 */
package com.lorbezo.ai.util

internal fun processImportedVideoShowLoading(onLoadingChanged: (Boolean) -> Unit) {
    onLoadingChanged(true)
}
