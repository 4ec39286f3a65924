/*
 * Completes the save flow by setting progress to 100, hiding the progress container, then handing
 * the file to MediaStoreHelper as an mp4 video.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import com.lorbezo.ai.util.MediaStoreHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SaveToGalleryAction(
    private val activity: RecordFinishActivity,
    private val finalPath: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // This is set to 100 directly because ComposeProgressAction caps its updates at 99.
        activity.binding.progressView.setProgress(100)
        activity.binding.progressLl.visibility = View.GONE
        MediaStoreHelper.saveVideoToGallery(
            activity,
            File(finalPath),
            "video/mp4",
            successMessage = "视频已保存至相册",
        )
    }
}
