/*
 * Copies the chosen background video into a local path through the callback, then resolves that
 * path into a VideoSource, or gives null if the copy fails.
 */
package com.lorbezo.ai.ui.dev.pip

import android.content.Context
import android.net.Uri

/** 将所选背景视频复制到缓存并解析为视频源，复制失败时返回 null */
internal suspend fun pickBgResolvedSource(onCopyUriToCache: (Uri) -> String?, uri: Uri, context: Context): VideoSource? {
    val localPath = onCopyUriToCache(uri) ?: return null
    return com.lorbezo.ai.ui.dev.pip.resolveVideoSource(localPath, uri, context.contentResolver)
}
