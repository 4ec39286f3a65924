/*
 * Copies the picked video's content URI into the cache through the uploader and returns a nullable
 * path.
 */
package com.lorbezo.ai.ui.customscript

import android.net.Uri

internal suspend fun VideoClipUploader.copyRawVideoPath(uri: Uri): String? {
    return copyVideoUriToCache(uri)
}
