/*
 * Runs a debug screen that sends an image to the body-segmentation tool by one of three routes
 * (typed URL, picked content Uri, or the bitmap decoded from that pick) and shows the outcome. The
 * activity owns the tool and turns each screen callback into a coroutine on its lifecycleScope.
 * runSegment wraps every call, first reporting a loading state and then one final SegmentUiState
 * carrying either the result or the error. SegmentDemoScreen keeps the URL text, preview model,
 * picked bitmap and that state in Compose memory, and each trigger passes a callback that replaces
 * the state wholesale.
 */
package com.lorbezo.ai.ui.dev

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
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
     * One tool instance per activity, shared by the URL, Uri and bitmap routes.
     */
    private val tool = AliyunImageSegTool()

    /**
     * Every segment callback launches on lifecycleScope and routes through runSegment, so all
     * three routes report progress and results the same way. The Uri route passes this activity to
     * the tool alongside the Uri.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SegmentDemoScreen(
                    initialUrl = "http://viapi-test.oss-cn-shanghai.aliyuncs.com/viapi-3.0domepic/imageseg/SegmentBody/SegmentBody1.png",
                    keyStatusText = buildKeyStatusText(),
                    onBack = { finish() },
                    onSegmentUrl = { url, onResult ->
                        lifecycleScope.launch { runSegment(onResult) { tool.segmentBodyFromUrl(url) } }
                    },
                    onPickLocalAndSegment = { launcher -> launcher.launch("image/*") },
                    onSegmentBitmap = { bmp, onResult ->
                        lifecycleScope.launch { runSegment(onResult) { tool.segmentBodyFromBitmap(bmp) } }
                    },
                    onDecodeBitmapFromUri = { uri -> decodeBitmapFromUri(uri) },
                    onSegmentUri = { uri, onResult ->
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
        // Each label depends only on whether its value is blank. The two lines phrase the same
        // test in opposite ways, so a blank value maps to 未配置 in both.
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
        // This is emitted before the call so the screen disables its buttons and shows the spinner
        // while block runs.
        onResult(SegmentUiState(loading = true))
        // The elapsed time is measured around block alone and reported on both success and
        // failure.
        val start = System.currentTimeMillis()
        try {
            val r = block()
            // A new state replaces the loading one entirely. errorText is null here, so the
            // screen's toast effect stays quiet.
            onResult(
                SegmentUiState(
                    loading = false,
                    resultUrl = r.imageUrl,
                    rawJson = r.rawResponseJson,
                    errorText = null,
                    elapsedMs = System.currentTimeMillis() - start
                )
            )
        } catch (t: Throwable) {
            // Any Throwable ends up here. resultUrl is cleared so the result image hides, and the
            // exception text goes into rawJson for display. A blank or null message falls back to
            // 分割失败, which the screen then toasts.
            onResult(
                SegmentUiState(
                    loading = false,
                    resultUrl = "",
                    rawJson = t.toString(),
                    errorText = t.message?.takeIf { it.isNotBlank() } ?: "分割失败",
                    elapsedMs = System.currentTimeMillis() - start
                )
            )
        }
    }

    /**
     * 将 Uri 解码为 Bitmap（相册本地图）。
     */
    private fun decodeBitmapFromUri(uri: Uri): Bitmap? {
        // A Uri that can't be read or decoded yields null instead of throwing. The screen then
        // keeps no bitmap, and the BGR button asks for a new pick.
        return try {
            MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (_: Throwable) {
            null
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SegmentDemoScreen(
    initialUrl: String,
    keyStatusText: String,
    onBack: () -> Unit,
    onSegmentUrl: (String, (SegmentUiState) -> Unit) -> Unit,
    onPickLocalAndSegment: (ActivityResultLauncher<String>) -> Unit,
    onSegmentBitmap: (Bitmap, (SegmentUiState) -> Unit) -> Unit,
    onDecodeBitmapFromUri: (Uri) -> Bitmap?,
    onSegmentUri: (Uri, (SegmentUiState) -> Unit) -> Unit,
    onToast: (String) -> Unit
) {
    var urlText by remember { mutableStateOf(initialUrl) }
    // Holds either the typed URL String or the picked Uri. It is passed unchanged to AsyncImage as
    // its model, which accepts both.
    var previewAny by remember { mutableStateOf<Any?>(null) }
    // Filled only by the picker and cleared by the URL route, so the bitmap route can only resend
    // the most recently picked local image.
    var selectedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Replaced wholesale by each callback that runSegment drives; loading, result, raw text, error
    // and timing all come from this one value.
    var ui by remember { mutableStateOf(SegmentUiState()) }

    // Picked local image: show it as the source preview, keep the decoded bitmap and segment the uri
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The original preview shows the Uri itself, so it does not depend on whether decoding
        // succeeds.
        previewAny = uri
        selectedBitmap = onDecodeBitmapFromUri(uri)
        // The picked image is segmented through its Uri straight away. The decoded bitmap is only
        // kept for the separate BGR button.
        onSegmentUri(uri) { ui = it }
    }

    // Keyed on the error text, so a toast fires when a new non-blank error arrives, not on every
    // recomposition.
    LaunchedEffect(ui.errorText) {
        val msg = ui.errorText
        if (msg.isNullOrBlank()) return@LaunchedEffect
        onToast(msg)
    }

    Scaffold(
        containerColor = Color.White,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = "Segment 测试") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        }
    ) { pv ->
        val scroll = rememberScrollState()
        // padding(pv) comes before verticalScroll so the content starts below the top bar. The
        // inner 12dp padding is applied inside the scroll and moves with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(scroll)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = keyStatusText, color = Color(0xFF1B243E), style = MaterialTheme.typography.bodySmall)

            OutlinedTextField(
                value = urlText,
                onValueChange = { urlText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "图片 URL（公网可访问）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            )

            // The URL is trimmed before use, and an empty result only toasts. A valid URL becomes
            // the preview and clears the picked bitmap.
            Button(
                onClick = {
                    val url = urlText.trim()
                    if (url.isEmpty()) {
                        onToast("请输入图片 URL")
                        return@Button
                    }
                    previewAny = url
                    selectedBitmap = null
                    onSegmentUrl(url) { ui = it }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.loading
            ) {
                Text(text = "分割（输出 mask 图片 URL）")
            }

            // The picker's result goes to pickImageLauncher's callback, which both previews and
            // segments the chosen image.
            Button(
                onClick = { onPickLocalAndSegment(pickImageLauncher) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.loading
            ) {
                Text(text = "选择本地图片并分割")
            }

            // All three buttons are disabled while ui.loading is true, so a second request can't
            // start from them until the current one reports back.
            Button(
                onClick = {
                    val bmp = selectedBitmap
                    if (bmp == null) {
                        onToast("请先选择一张本地图片")
                        return@Button
                    }
                    onSegmentBitmap(bmp) { ui = it }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.loading
            ) {
                Text(text = "分割（输出 BGR mask）")
            }

            if (ui.loading) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    CircularProgressIndicator()
                }
            }

            // The timing line shows once loading ends, and only for a positive duration. For
            // example, 1530 ms renders as 1.53 秒（1530 ms）.
            if (!ui.loading && ui.elapsedMs > 0) {
                Text(
                    text = "耗时：${String.format("%.2f", ui.elapsedMs / 1000.0)} 秒（${ui.elapsedMs} ms）",
                    color = Color(0xFF4CAF50),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
            }

            val resultUrl = ui.resultUrl
            if (!resultUrl.isNullOrBlank()) {
                Text(text = "结果 URL：$resultUrl", color = Color(0xFF1B243E), style = MaterialTheme.typography.bodySmall)
            }

            val rawJson = ui.rawJson
            if (!rawJson.isNullOrBlank()) {
                // Shows the raw response, or the exception text after a failure, in a dimmed
                // colour.
                Text(text = rawJson, color = Color(0x661B243E), style = MaterialTheme.typography.bodySmall)
            }

            if (previewAny != null) {
                Text(text = "原图", color = Color(0xFF1B243E), fontWeight = FontWeight.Bold)
                AsyncImage(
                    model = previewAny,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                )
            }

            // The result image appears only for a non-blank URL, so it is hidden after a failure.
            // Otherwise a 12dp spacer keeps the bottom gap.
            if (!resultUrl.isNullOrBlank()) {
                Text(text = "结果", color = Color(0xFF1B243E), fontWeight = FontWeight.Bold)
                AsyncImage(
                    model = resultUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                )
            } else {
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
