/*
 * Runs the supplied image callback on the IO dispatcher and returns its Bitmap, or null.
 */
package com.lorbezo.ai.ui.pip

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBitmapFromUri(
    uri: Uri,
    onCopyImageToFile: (Uri) -> Bitmap?,
): Bitmap? = withContext(Dispatchers.IO) {
    onCopyImageToFile(uri)
}
