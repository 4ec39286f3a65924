/*
 * Handles audio-extraction callbacks for the recording screen. Failures are reported on the UI
 * thread, and successful output is uploaded through the activity's view model.
 */
package com.lorbezo.ai.ui.record

import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.util.ExtraAudioListener
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.launch

class RecordFileListener(private val activity: RecordActivity) : ExtraAudioListener {
    override fun dealProgress(progress: Int) {}

    /**
     * Switches to the UI thread before it shows the toast, closes the loading dialog and has the
     * activity handle the failed recording.
     */
    override fun dealError(errorMessage: String) {
        activity.runOnUiThread {
            ToastUtil.showShortMessage(activity, "音频处理失败", 0)
            LoadingDialog.dismiss()
            activity.processFailedRecordingIfNeeded()
        }
    }

    override fun dealFinish(filePath: String) {
        LogUtil.i("RecordActivity", "extractAudiofile--filePath-->$filePath")
        // The upload runs in the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            activity.recordViewModel.uploadWavFile(filePath)
        }
    }
}
