/*
 * Resolves the chosen background video off the main thread and reports the outcome: the fixed
 * failure toast, or the new source written into Compose state.
 */
package com.lorbezo.ai.ui.dev.pip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程解析所选背景视频，失败时提示，成功时更新状态 */
internal suspend fun pickBgVideo(onToast: (String) -> Unit, onCopyUriToCache: (Uri) -> String?, uri: Uri, context: Context, bgVideoState: MutableState<VideoSource?>) {
    val resolved = withContext(Dispatchers.IO) { pickBgResolvedSource(onCopyUriToCache, uri, context) }
    // Null means the copy failed or no source was resolved, so the previously selected background
    // stays in state.
    if (resolved == null) {
        onToast("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u89c6\u9891")
    } else {
        bgVideoState.value = resolved
    }
}
