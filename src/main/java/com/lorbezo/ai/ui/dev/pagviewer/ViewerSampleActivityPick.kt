/*
 * Copies the picked Uri to a cache file off the main thread, then passes that file to the
 * controller for one row, either for a time range or for the whole item.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理选中素材的替换：把选中的 Uri 拷贝到 cache，
 *  - request.isRange 时按时间段替换(只换选中区间)
 *  - 否则替换整行素材
 */
internal suspend fun applyPickedUri(
    uri: Uri,
    request: PendingPick,
    copyUriToCache: (Uri) -> File?,
    controller: ViewerController,
    onToast: (String) -> Unit,
) {
    val file = withContext(Dispatchers.IO) { copyUriToCache(uri) }
    // If the copy returns null, a toast is shown and the function returns, so the controller is
    // not called.
    if (file == null) {
        onToast("资源读取失败")
        return
    }
    if (request.isRange) {
        controller.addRangeReplacement(
            request.row,
            file,
            request.rangeStart,
            request.rangeDuration,
        )
    } else {
        controller.replaceItem(request.row, file)
    }
}
