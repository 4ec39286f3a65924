/*
 * Passes true to start loading, and importFromUriWithQuick calls it before preparing.
 */
package com.lorbezo.ai.util

internal fun showLoadingBeforeImport(onLoadingChanged: (Boolean) -> Unit) {
    onLoadingChanged(true)
}
