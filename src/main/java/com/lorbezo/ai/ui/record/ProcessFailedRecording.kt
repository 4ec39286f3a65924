/*
 * Handles the recorded file after a recording fails. It routes the file through
 * VideoAutoProcessManager, then maps the outcome to user feedback.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.LoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.gallery.VideoGalleryManager
import com.lorbezo.ai.util.upload.UploadTaskType

import java.util.concurrent.CancellationException

/**
 * @param logId 日志 id；为 null 时跳过 OSS 上传，仅保存录制视频到相册
 * @param userId 用户 id
 */
internal suspend fun RecordActivity.processFailedRecording(
    logId: Int?,
    userId: Int,
    saveToGallery: Boolean
) {
    // CancellationException 必须重新抛出以保留协程取消语义；其余 Throwable 兜底成 SaveFailed，
    // 防止后续 toast 块丢失。
    val result: VideoAutoProcessResult = try {
        // With a logId, the full process runs under the key record:logId and also carries the
        // saveToGallery flag.
        if (logId != null) {
            VideoAutoProcessManager.process(
                context = applicationContext,
                type = UploadTaskType.RECORDED_VIDEO,
                sourcePath = RecordViewModel.fileOutputPath,
                businessKey = "record:$logId",
                userId = userId,
                logId = logId,
                saveToGallery = saveToGallery
            )
        } else {
            LogUtil.w("RecordActivity", "尚未获得 logId，跳过 OSS 上传，仅保存录制视频到相册")
            // Without a logId, only the gallery save runs, keyed by script id as record:<id>, and
            // saveToGallery is not passed on.
            VideoAutoProcessManager.saveToGalleryOnly(
                context = applicationContext,
                sourcePath = RecordViewModel.fileOutputPath,
                businessKey = "record:${scriptBean.id}",
                userId = userId
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        LogUtil.e("RecordActivity", "录制失败后的自动保存处理异常", t)
        // A null exception message falls back to a fixed text, so the SaveFailed toast below
        // always has content.
        VideoAutoProcessResult.SaveFailed(t.message ?: "未知错误")
    }
    // The dismissal comes after processing, so the dialog stays up for the whole save. When
    // saveToGallery is false, it is left as it was.
    if (saveToGallery) {
        LoadingDialog.dismiss()
    }
    // The when covers every result type. UploadOnly and Saved give no feedback. PermissionRequired
    // opens the settings dialog with this activity as context.
    when (result) {
        is VideoAutoProcessResult.PermissionRequired -> {
            // 录制失败路径权限拒绝时引导用户去系统设置开权限
            VideoGalleryManager.showPermissionSettingsDialog(this)
        }
        is VideoAutoProcessResult.InsufficientStorage -> {
            toast("您的内存空间不足，保存失败")
        }
        is VideoAutoProcessResult.UploadOnly -> {}
        is VideoAutoProcessResult.SaveFailed -> {
            toast("保存失败：${result.message}")
        }
        is VideoAutoProcessResult.Saved -> {}
    }
}
