/*
 * Outcomes of a gallery save: a URI with whether it was already saved, a permission or storage
 * problem, or a failure message.
 */
package com.lorbezo.ai.util.gallery

import android.net.Uri

sealed interface GallerySaveResult {
    data class Success(
        val uri: Uri,
        val alreadySaved: Boolean
    ) : GallerySaveResult

    object PermissionRequired : GallerySaveResult

    object InsufficientStorage : GallerySaveResult

    data class Failure(
        val message: String
    ) : GallerySaveResult
}
