/*
 * Passes the raw video path to ensurePortraitForRecord and returns the path that call produces.
 */
package com.lorbezo.ai.ui.customscript

internal suspend fun VideoClipUploader.preparePortraitPath(rawVideoPath: String): String {
    return ensurePortraitForRecord(rawVideoPath)
}
