/*
 * Receives composition events and forwards each one to the record-finish activity through its
 * lifecycle scope. Start, progress and error go straight to the activity's handlers on the main
 * dispatcher. Success runs on an IO coroutine instead. It passes the result through
 * embedAigcMarkerIfNeeded, lets the view model auto-process the file, and sends a record report.
 * It then returns to the main thread to adopt the final path, fill and hide the progress bar, mark
 * composition finished and start playback. That finishing sequence runs whether the report call
 * succeeds or throws.
 */
package com.lorbezo.ai.ui.record

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.VideoAutoProcessResult
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.NewDealPagUtil

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecordFinishComposeCallback(
    private val activity: RecordFinishActivity,
    private val resultOutput: String,
    private val sourceVideoPath: String
) : NewDealPagUtil.ComposeCallback {
    override fun onStart(totalDurationUs: Long, width: Int, height: Int, fps: Int) {
        // Posting to Dispatchers.Main keeps the activity's UI handlers on the main thread,
        // whichever thread the composer calls from.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.onComposeStart(totalDurationUs)
        }
    }

    override fun onProgress(percent: Int, ptsUs: Long) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.onComposeProgress(percent)
        }
    }

    override fun onSuccess(outputPath: String) {
        // The safe call skips logging when diagnostics is null.
        activity.subtitleTimelineDiagnostics?.log("COMPOSE_SUCCESS", "output=$outputPath, exists=${File(outputPath).exists()}, size=${File(outputPath).length()}")
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // The constructor's resultOutput is used here, not the outputPath argument, and every
            // later step uses the returned path.
            val finalOutputPath = activity.embedAigcMarkerIfNeeded(resultOutput)

            // 1. Auto save
            val autoProcessResult = try {
                activity.recordViewModel.processComposedVideo(
                    sourcePath = finalOutputPath, businessKey = "compose:${activity.logId}",
                    logId = activity.logId, onGalleryProgress = { done, total ->
                        if (total > 0) {
                            // Gallery progress is squeezed into 95..99 by integer division, so 100
                            // stays reserved for completion. For example, done 2 of total 4 gives
                            // 95 + 8/4 = 97.
                            val progress = 95 + ((done * 4) / total).toInt().coerceIn(0, 4)
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                // Posted updates can arrive out of order, so the bar only ever
                                // moves forward.
                                if (progress > activity.lastProgress) {
                                    activity.lastProgress = progress
                                    activity.binding.progressView.setProgress(progress)
                                }
                            }
                        }
                    })
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not turned into a
                // SaveFailed result.
                throw e
            } catch (e: Throwable) {
                LogUtil.e("RecordFinishActivity", "合成视频自动保存处理失败: ${e.message}", e)
                // Other failures become SaveFailed, with a fallback message when e.message is
                // null, and the flow continues to the report.
                VideoAutoProcessResult.SaveFailed(e.message ?: "未知错误")
            }

            // This is a child coroutine on Main, so it runs alongside the report rather than
            // before it.
            launch(Dispatchers.Main, block = CozeAutoProcessAction(activity, autoProcessResult))

            // 2. Record report
            try {
                // A non-positive logId is sent as 0.
                activity.recordViewModel.recordReport(activity.scriptBeanID, 2, if (activity.logId <= 0) 0 else activity.logId)
                LogUtil.i("RecordFinishActivity", "recordReport completed successfully")

                launch(Dispatchers.Main) {
                    try {
                        // The cover sidecar is copied to the final path before refreshCoverOverlay
                        // reads that path.
                        VideoUtil.copyCoverSidecar(src = sourceVideoPath, dest = finalOutputPath)
                        activity.outputPath = finalOutputPath
                        activity.refreshCoverOverlay(finalOutputPath)
                        activity.stopComposeProgressTimer()
                        activity.lastProgress = 100
                        activity.binding.progressView.setProgress(100)
                        activity.binding.progressLl.visibility = View.GONE
                        activity.isComposeFinished = true
                        activity.playLocalVideo()
                        // The shared composition is cleared only after playback of the composed
                        // file has started.
                        RecordFinishViewModel.pagComposition = null
                        activity.showControlViewForComposition(true)
                    } catch (e: Exception) {
                        // Any exception in the finishing steps is routed to the activity's failure
                        // handling.
                        activity.dealCozeFail()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.e("RecordFinishActivity", "recordReport failed: ${e.message}")
                // A failed report does not block playback; the same finishing steps run here, but
                // without a catch around them.
                launch(Dispatchers.Main) {
                    VideoUtil.copyCoverSidecar(src = sourceVideoPath, dest = finalOutputPath)
                    activity.outputPath = finalOutputPath
                    activity.refreshCoverOverlay(finalOutputPath)
                    activity.stopComposeProgressTimer()
                    activity.lastProgress = 100
                    activity.binding.progressView.setProgress(100)
                    activity.binding.progressLl.visibility = View.GONE
                    activity.isComposeFinished = true
                    activity.playLocalVideo()
                    RecordFinishViewModel.pagComposition = null
                    activity.showControlViewForComposition(true)
                }
            }
        }
    }

    override fun onError(message: String, throwable: Throwable?) {
        activity.subtitleTimelineDiagnostics?.log("COMPOSE_ERROR", "message=$message, throwable=${throwable?.message}")
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // The message is forwarded; the throwable only reaches the diagnostics log above.
            activity.onComposeError(message)
        }
    }
}
