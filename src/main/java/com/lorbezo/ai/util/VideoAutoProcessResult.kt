/*
 * Possible outcomes of video processing: the upload was only queued, the video was saved, or
 * saving stopped for one stated reason.
 */
package com.lorbezo.ai.util

import android.net.Uri

sealed interface VideoAutoProcessResult {
    object UploadOnly : VideoAutoProcessResult
    data class Saved(val uri: Uri, val alreadySaved: Boolean) : VideoAutoProcessResult
    object PermissionRequired : VideoAutoProcessResult
    object InsufficientStorage : VideoAutoProcessResult
    data class SaveFailed(val message: String) : VideoAutoProcessResult
}
