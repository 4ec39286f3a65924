/*
 * Runs the supplied video copy callback on the IO dispatcher and returns its path, or null.
 */
package com.lorbezo.ai.ui.pip

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyVideoPath(
    uri: Uri,
    onCopyVideoToFile: (Uri) -> String?,
): String? = withContext(Dispatchers.IO) {
    onCopyVideoToFile(uri)
}
