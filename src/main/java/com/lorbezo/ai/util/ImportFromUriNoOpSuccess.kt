/*
 * Success callback object that ignores every import result passed to it.
 */
package com.lorbezo.ai.util

internal object ImportFromUriNoOpSuccess : (VideoImportManager.ImportResult) -> Unit {
    override fun invoke(p1: VideoImportManager.ImportResult) {}
}
