/*
 * Reacts to the upload result for RecordActivity: Success resolves a stable output path off the
 * main thread, then hands the recording, cleaned title, script and subtitle utterances to
 * RecordFinishActivity and closes; Error dismisses the dialog, toasts and runs failed-recording
 * handling.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent
import com.google.gson.Gson
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 处理录制页的 UI 状态（Loading / Success / Error） */
suspend fun RecordActivity.handleUiState(state: UiState<ResultBean<IDBean>>) {
    when (state) {
        is UiState.Loading -> Unit
        is UiState.Success -> {
            // NonCancellable lets the path isolation finish even if the calling coroutine is
            // cancelled mid-call.
            val outputPath = withContext(Dispatchers.IO + NonCancellable) { isolateStablePath() }
            LoadingDialog.dismiss()
            val intent = Intent(this@handleUiState, RecordFinishActivity::class.java).apply {
                val listStartStr = listOf(",", ".", "，", "。")
                val rawTitle = scriptBean.title ?: ""
                var title = rawTitle
                // 去掉标题末尾的标点
                if (rawTitle.isNotEmpty() && listStartStr.contains(rawTitle.last().toString())) {
                    // Only one trailing mark is dropped: "Hi.." becomes "Hi.".
                    title = rawTitle.dropLast(1)
                }
                val subTitle = title + "   " + "${scriptBean.subTitle ?: ""}"
                // Set before both the logId extra and the serialized script bean, so both carry
                // the response's logId.
                scriptBean.logId = state.data.data.logId
                LogUtil.i("RecordActivity", "dealtitle--->$title--->$subTitle")
                putExtra("output", outputPath)
                putExtra("title", subTitle)
                putExtra("scriptId", scriptBean.id)
                putExtra("logId", scriptBean.logId)
                putExtra("extra_script_bean", scriptBean)
                putExtra("extra_process_new_recording", true)
                // Requires utterances to be non-null here.
                putExtra("list", Gson().toJson(resultSubtitleInfo.utterances!!))
            }
            startActivity(intent)
            finish()
        }
        is UiState.Error -> {
            LoadingDialog.dismiss()
            toast("处理失败")
            processFailedRecordingIfNeeded()
        }
    }
}
