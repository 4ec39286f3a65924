package com.lorbezo.ai.ui.dev

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.util.aliyun.AliyunImageSegTool
import com.lorbezo.ai.util.aliyun.SegmentBodyResult
import kotlinx.coroutines.launch

/**
 * 人体分割 Demo 入口页（仅用于开发期调试）。
 *
 * 说明：
 * - UI 渲染与状态结构见 [SegmentDemoScreen]。
 */
class SegmentDemoActivity : BaseAppCompatActivity() {

    override fun enableAutoUpdateCheck(): Boolean = false

    /**
     * One tool instance serves the URL, Bitmap and Uri paths.
     */
    private val tool = AliyunImageSegTool()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SegmentDemoScreen(
                    defaultUrl = "http://viapi-test.oss-cn-shanghai.aliyuncs.com/viapi-3.0domepic/imageseg/SegmentBody/SegmentBody1.png",
                    keyStatusText = buildKeyStatusText(),
                    onClose = { finish() },
                    onSegmentByUrl = { url, onResult ->
                        lifecycleScope.launch { runSegment(onResult) { tool.segmentBodyFromUrl(url) } }
                    },
                    onPickImage = { launcher -> launcher.launch("image/*") },
                    onSegmentByBitmap = { bmp, onResult ->
                        lifecycleScope.launch { runSegment(onResult) { tool.segmentBodyFromBitmap(bmp) } }
                    },
                    onDecodeBitmapFromUri = { uri -> decodeBitmapFromUri(uri) },
                    onSegmentByUri = { uri, onResult ->
                        lifecycleScope.launch { runSegment(onResult) { tool.segmentBodyFromUri(this@SegmentDemoActivity, uri) } }
                    },
                    onToast = { msg -> toast(msg) }
                )
            }
        }
    }

    /**
     * 构建 AK 配置状态展示文案（仅用于本地核对；不做网络请求）。
     */
    private fun buildKeyStatusText(): String {
        val accessKeyId = ""
        val accessKeySecret = ""
        // Only blankness is reported; the key values themselves never reach the displayed text.
        val a = if (accessKeyId.isNotBlank()) "已配置" else "未配置"
        val s = if (accessKeySecret.isBlank()) "未配置" else "已配置"
        return "AK 配置：accessKeyId=$a，accessKeySecret=$s"
    }

    /**
     * 统一处理“调用 -> UI 状态更新”。
     */
    private suspend fun runSegment(
        onResult: (SegmentUiState) -> Unit,
        block: suspend () -> SegmentBodyResult
    ) {
        // The loading state is pushed before the call starts, so the screen shows progress even if
        // the call fails at once.
        onResult(SegmentUiState(loading = true))
        // Elapsed time is wall-clock time around the call only and is reported on success and on
        // failure.
        val start = System.currentTimeMillis()
        try {
            val r = block()
            onResult(
                SegmentUiState(
                    loading = false,
                    finalImageUrl = r.imageUrl,
                    rawResponseJson = r.rawResponseJson,
                    error = null,
                    elapsedMs = System.currentTimeMillis() - start
                )
            )
        } catch (t: Throwable) {
            // Any Throwable from the call lands here: the image URL is cleared and the raw field
            // shows the exception text. The error falls back to a fixed message when the exception
            // message is null or blank.
            onResult(
                SegmentUiState(
                    loading = false,
                    finalImageUrl = "",
                    rawResponseJson = t.toString(),
                    error = t.message?.takeIf { it.isNotBlank() } ?: "分割失败",
                    elapsedMs = System.currentTimeMillis() - start
                )
            )
        }
    }

    /**
     * 将 Uri 解码为 Bitmap（相册本地图）。
     */
    private fun decodeBitmapFromUri(uri: Uri): Bitmap? {
        // Any decode failure yields null, so the caller decides how to handle an unreadable image.
        return try {
            MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (_: Throwable) {
            null
        }
    }
}
