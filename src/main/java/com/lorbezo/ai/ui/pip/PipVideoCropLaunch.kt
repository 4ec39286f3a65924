/*
 * Implements suspend (CoroutineScope) -> Unit so the object itself can be handed to launch as the
 * coroutine body. The bake runs on IO. After that, on the caller's dispatcher, a null result shows
 * a toast and skips onComplete, while a result passes the template and the baked path.
 */
package com.lorbezo.ai.ui.pip

import android.content.Context
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 确认视频裁剪后的协程体：在 IO 线程烘焙（裁剪 + 截取），成功后把成品回传。
 * 成品已按裁剪窗口截取，所以回传的区间从 0 开始、长度为成品时长。
 */
internal class PipVideoCropLaunch(
    private val context: Context,
    private val onComplete: (PipTemplate, String, Boolean, Long, Long) -> Unit,
    private val tpl: PipTemplate,
    private val result: PipVideoCropResult,
    private val onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val output = withContext(Dispatchers.IO) { onBakeVideoCrop(result) }
        if (output == null) {
            ToastUtil.showShortMessage(context, "视频处理失败")
            return
        }
        onComplete(tpl, output.path, true, 0L, output.durationMs)
    }
}
