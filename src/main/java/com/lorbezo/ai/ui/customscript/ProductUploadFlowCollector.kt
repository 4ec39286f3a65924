/*
 * Collects the product upload flow from the record view model. On success, it reads the uploader's
 * pending script, output path and subtitle JSON and opens the record-finish screen. On error, it
 * dismisses the loading dialog and shows a short failure toast. All three pending values must be
 * set before a success arrives; otherwise that success is skipped before the dialog is dismissed.
 * After starting the activity, it calls onCompleted and then clears the three values.
 */
package com.lorbezo.ai.ui.customscript

import android.content.Intent
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.record.RecordFinishActivity
import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.flow.collectLatest

/**
 * 产品上传结果收集：成功后跳转到录制完成页，失败时提示。
 */
class ProductUploadFlowCollector(
    private val uploader: VideoClipUploader
) {
    suspend fun collect() {
        uploader.recordViewModel.productUploadFlow.collectLatest { result ->
            if (result is UiState.Success) {
                val script = uploader.processingScript ?: return@collectLatest
                val outputPath = uploader.processingOutputPath ?: return@collectLatest
                val subtitleJson = uploader.processingSubtitleJson ?: return@collectLatest
                LoadingDialog.dismiss()

                val list = listOf(",", ".", "，", "。")
                val title = script.title ?: ""
                // 标题末尾的标点去掉后再与副标题拼接
                val titleFormat = if (title.isNotEmpty() && list.contains(title.last().toString())) {
                    title.dropLast(1)
                } else {
                    title
                }
                // Three spaces separate title and subtitle; a null subtitle still leaves the
                // spaces, giving "Hello   ".
                val subTitleFormat = "$titleFormat   ${script.subTitle ?: ""}"
                
                // 获取返回的 logId
                val logId = result.data.data.logId
                // Stored on the script so the logId extra and the script bean extra both carry it.
                script.logId = logId

                // 如果获取到了有效的 logId，则触发原视频上传
                if (logId != null && logId > 0) {
                    uploader.onImportedVideoReady(outputPath, logId)
                } else {
                    LogUtil.w("VideoClipUploader", "导入视频缺少有效 logId，跳过原视频上传")
                }

                val intent = Intent(uploader.fragment.requireContext(), RecordFinishActivity::class.java).apply {
                    putExtra("output", outputPath)
                    putExtra("title", subTitleFormat)
                    putExtra("scriptId", script.id)
                    putExtra("logId", script.logId)
                    putExtra("extra_script_bean", script)
                    putExtra("list", subtitleJson)
                }
                uploader.fragment.startActivity(intent)

                // 通知流程完成
                uploader.onCompleted()

                // 清理状态
                uploader.processingScript = null
                uploader.processingOutputPath = null
                uploader.processingSubtitleJson = null
            } else if (result is UiState.Error) {
                LoadingDialog.dismiss()
                ToastUtil.showShortMessage(uploader.fragment.requireContext(), "处理失败", 0)
            }
        }
    }
}
