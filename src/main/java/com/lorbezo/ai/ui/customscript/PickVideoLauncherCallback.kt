/*
 * Receives the result of picking a video and, only on RESULT_OK with a non-null Uri, hands that
 * Uri to the uploader's import inside a coroutine.
 */
package com.lorbezo.ai.ui.customscript

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 选择视频结果回调：收到 Uri 后委托给导入处理。
 */
class PickVideoLauncherCallback(
    private val uploader: VideoClipUploader
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val data = result.data
        val uri = data?.data ?: return
        // The view lifecycle scope cancels the import if the fragment's view is destroyed.
        uploader.fragment.viewLifecycleOwner.lifecycleScope.launch {
            uploader.importVideoFromUri(uri)
        }
    }
}
