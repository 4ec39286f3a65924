/*
 * Handles audio-extraction callbacks for an import. On error it hides the loading dialog and shows
 * a short toast on the UI thread. On finish it uploads the extracted file in a coroutine in the
 * fragment's view lifecycle scope, and keeps that coroutine's job on the uploader.
 */
package com.lorbezo.ai.ui.customscript

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.lorbezo.ai.util.ExtraAudioListener
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.ToastUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class AudioExtractionListener(
    private val activity: FragmentActivity,
    private val uploader: VideoClipUploader
) : ExtraAudioListener {
    override fun dealError(errorMessage: String) {
        activity.runOnUiThread {
            LoadingDialog.dismiss()
            ToastUtil.showShortMessage(activity, "音频处理失败", 0)
        }
    }

    override fun dealFinish(filePath: String) {
        val lifecycleScope = uploader.fragment.viewLifecycleOwner.lifecycleScope
        // The job is stored on the uploader so other code can reach it, and closing the view's
        // lifecycle cancels the upload.
        uploader.wavRequestJob = lifecycleScope.launch {
            try {
                uploader.recordViewModel.uploadWavFile(filePath)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                LoadingDialog.dismiss()
                ToastUtil.showShortMessage(activity, "音频上传失败", 0)
            }
        }
    }

    override fun dealProgress(progress: Int) {
    }
}
