/*
 * Calls checkUploadTask on the uploader's recordViewModel every two seconds, ten times in all,
 * then dismisses the loading dialog and shows a timeout toast on the main dispatcher. The loop has
 * no other exit, so stopping early depends on cancelling the calling scope.
 */
package com.lorbezo.ai.ui.customscript

import android.widget.Toast
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.pollUploadTask(uploader: VideoClipUploader, taskId: String) {
    var pollCount = 0
    val maxPollCount = 10 // 20秒后超时

    while (isActive && pollCount < maxPollCount) {
        uploader.recordViewModel.checkUploadTask(taskId)
        delay(2000) // 每2秒检查一次
        pollCount++
    }

    // This is reached only after all ten polls ran; cancellation ends the function earlier,
    // through the isActive check or the CancellationException thrown by delay.
    if (pollCount >= maxPollCount) {
        launch(Dispatchers.Main) {
            LoadingDialog.dismiss()
            ToastUtil.showShortMessage(uploader.fragment.requireContext(), "任务处理超时", Toast.LENGTH_SHORT)
        }
    }
}
