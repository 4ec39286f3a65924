/*
 * Encodes the current PAG composition to an MP4 on the IO dispatcher, hands the file to the
 * gallery saver, then reports the outcome. Encoding, saving and cleanup all run inside
 * runCatching, so any exception becomes a failure result instead of propagating. Afterwards the
 * exporting flag is cleared and playback replayed. Status text and a toast then report one of
 * three outcomes: success with stats, a null gallery URI, or the error message.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.libpag.PAGFile

internal suspend fun exportAndReport(
    controller: ViewerController,
    context: Context,
    current: PAGFile,
    width: Int,
    height: Int,
    scaleMode: Int,
    backend: Int,
    saveToGallery: (File) -> Uri?,
    exporting: MutableState<Boolean>,
    onToast: (String) -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // getExternalFilesDir returns null when external storage is unavailable, so the app's
            // internal files directory is used instead.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: File(context.filesDir, "Movies")
            val out = File(dir, "pag_export_${System.currentTimeMillis()}.mp4")
            val stats = PagViewerExporter.encode(
                current,
                width,
                height,
                scaleMode,
                backend,
                out,
            )
            val uri = saveToGallery(out)
            // Keep the exported file when the gallery copy is still a file:// URI;
            // otherwise the gallery owns the copy and the source is dropped.
            if (uri != null && uri.scheme != "file") {
                out.delete()
            }
            uri to stats
        }
    }
    // This runs after the IO block returns, whatever the outcome, so the export flag clears and
    // playback resumes even when encoding throws.
    exporting.value = false
    controller.replay()
    result.fold(
        onSuccess = { (uri, stats) ->
            val suffix = PagViewerExporter.buildExportStatsSuffix(stats)
            if (uri == null) {
                controller.showStatus("导出完成，但保存到系统相册失败$suffix")
                onToast("保存到相册失败")
            } else {
                controller.showStatus("导出成功，已保存到系统相册: $uri$suffix")
                onToast("导出成功")
            }
        },
        onFailure = { e ->
            controller.showStatus("导出失败: ${e.message}")
            onToast("导出失败")
        },
    )
}
