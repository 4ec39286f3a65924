/*
 * Builds the click handler that exports a picture-in-picture composite. If either video source is
 * missing it shows a toast and stops; otherwise it launches a coroutine in the given scope. That
 * coroutine moves exportState through Running to Success or Failed and turns PipVideoExporter
 * progress callbacks into Running messages. On success it hands the finished file to
 * onSaveToGallery on the IO dispatcher.
 */
package com.lorbezo.ai.ui.dev.pip

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 导出动作：校验两个视频源、跑合成器、把成功结果写入相册。 */
internal fun pipExportAction(
        onToast: (String) -> Unit,
        scope: CoroutineScope,
        bgVideo: MutableState<VideoSource?>,
        pipVideo: MutableState<VideoSource?>,
        context: Context,
        exportState: MutableState<ExportState>,
        config: MutableState<PipConfig>,
        onSaveToGallery: (File) -> Boolean,
): () -> Unit = {
    val bg = bgVideo.value
    val pip = pipVideo.value
    if (bg == null) onToast("请先选择背景视频")
    else if (pip == null) onToast("请先选择画中画视频")
    else
            scope.launch {
                // The state switches to Running before any file work, so the UI shows the busy
                // state at once.
                exportState.value = ExportState.Running("准备合成…")
                // Each export gets its own timestamped folder in the cache directory. The result
                // of mkdirs is not checked.
                val outDir = File(context.cacheDir, "pip_export_${System.currentTimeMillis()}").apply { mkdirs() }
                val outFile = File(outDir, "pip_output_${System.currentTimeMillis()}.mp4")
                // config.value is read once here, so edits made during the export do not affect
                // this run.
                val request =
                        PipVideoExporter.ExportRequest(
                                bgPath = bg.path,
                                pipPath = pip.path,
                                outputFile = outFile,
                                workDir = outDir,
                                config = config.value,
                        )
                val result =
                        PipVideoExporter.export(context, request) { progress ->
                            when (progress) {
                                is PipVideoExporter.Progress.Preparing ->
                                        exportState.value = ExportState.Running("准备合成…")
                                is PipVideoExporter.Progress.Encoding ->
                                        exportState.value = ExportState.Running("编码中…", progress.percent)
                            }
                        }
                result
                        .onSuccess { file ->
                            exportState.value = ExportState.Running("保存到相册…")
                            val saved = withContext(Dispatchers.IO) { onSaveToGallery(file) }
                            // Success keeps the file even when the gallery save returned false,
                            // because the composite itself was produced.
                            exportState.value = ExportState.Success(file, saved)
                            onToast(if (saved) "已保存到相册" else "合成成功，相册保存失败")
                        }
                        .onFailure { t ->
                            exportState.value = ExportState.Failed(t.message ?: "合成失败")
                            onToast("合成失败：${t.message}")
                        }
            }
}
