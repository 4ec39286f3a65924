/*
 * Composes remote digital-human clips into one video, saves it to the gallery, imports it, then
 * opens RecordFinishActivity with the imported path and subtitles. The steps run strictly in
 * order, each suspending until it is done. A compose failure dismisses the loading dialog, reshows
 * the product menu and returns. A save failure becomes SaveFailed, so the import still runs. Both
 * import callbacks dismiss the dialog and report the save result.
 */
package com.lorbezo.ai.ui.record

import android.content.Context
import android.content.Intent
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.ScriptVideoBean
import com.lorbezo.ai.ui.dialog.AndroidLoadingDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoAutoProcessManager
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.VideoImportManager
import com.lorbezo.ai.util.digitalhuman.DigitalHumanVideoPagComposeManager
import java.util.concurrent.CancellationException

/**
 * 合成数字人远端片段，保存到相册后导入，再打开录制完成页。
 * 合成失败时回到作品菜单；保存失败时仍继续导入。
 */
internal suspend fun MyProductFragment.importPendingDigitalScript(
    context: Context,
    remoteVideos: List<ScriptVideoBean>,
    scriptBean: ScriptBean,
    targetLogId: Int,
) {
    val composedPath: String = try {
        DigitalHumanVideoPagComposeManager.compose(context, remoteVideos)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        AndroidLoadingDialog.dismiss()
        // The fragment may be detached by the time compose fails, so the UI is touched only while
        // it is added and has a view.
        if (isAdded && view != null) {
            showProductMenuDialog(scriptBean, true)
        }
        LogUtil.e("MyProductFragment", "compose pending digital video failed", e)
        return
    }

    val autoProcessResult: VideoAutoProcessResult = try {
        // The third argument is built from targetLogId, for example "digital:42".
        VideoAutoProcessManager.saveToGalleryOnly(context, composedPath, "digital:$targetLogId", userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        LogUtil.e("MyProductFragment", "处理数字人下载视频失败", e)
        // Wraps the error instead of returning, so the composed file is still imported.
        VideoAutoProcessResult.SaveFailed(e.message ?: "未知错误")
    }

    VideoImportManager.importFromPath(
        context,
        composedPath,
        onSuccess = { imported: VideoImportManager.ImportResult ->
            AndroidLoadingDialog.dismiss()
            if (isAdded && view != null) {
                handleDownloadedVideoAutoProcessResult(autoProcessResult)
                activityResultCallback = { getData() }
                val intent = Intent(requireContext(), RecordFinishActivity::class.java)
                intent.putExtra("output", imported.outputPath)
                intent.putExtra("list", imported.subtitleJson)
                intent.putExtra("title", buildRecordTitle(scriptBean))
                intent.putExtra("scriptId", scriptBean.id)
                // A null logId is sent as -1.
                intent.putExtra("logId", scriptBean.logId ?: -1)
                intent.putExtra("extra_script_bean", scriptBean)
                intent.putExtra("extra_is_digital_human_video", true)
                activityResultLauncher.launch(intent)
            }
        },
        onFailure = { throwable: Throwable ->
            AndroidLoadingDialog.dismiss()
            if (isAdded && view != null) {
                handleDownloadedVideoAutoProcessResult(autoProcessResult)
                // Only a toast is shown; unlike a compose failure, the menu is not reopened.
                toast("视频导入失败")
                LogUtil.e("MyProductFragment", "import pending digital video failed", throwable)
            }
        },
    )
}
