package com.lorbezo.ai.ui.dev.pagviewer

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.ui.dev.PageTitleText
import com.lorbezo.ai.ui.dev.backNavigationIcon
import com.lorbezo.ai.util.MediaStoreHelper
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.libpag.PAGView

/**
 * PAG 模板素材替换页：加载 test/pagviewer/audio.pag，替换 / 区间替换 / 还原占位图，删除时间段，
 * 拖动图层，播放控制与导出 MP4。逻辑都在 [ViewerController]。
 */
class ViewerSampleActivity : BaseAppCompatActivity() {

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = ViewerController(this)
        controller.onToast = { toast(it) }
        controller.pagView = PAGView(this).apply {
            setOnTouchListener { _, event -> controller.handleTouch(event) }
        }
        controller.loadDefaultPAG()
        setContent {
            MaterialTheme {
                ViewerSampleScreen(
                    controller = controller,
                    onBack = { finish() },
                    copyUriToCache = { uri -> copyUriToCacheFile(uri) },
                    saveToGallery = { file -> MediaStoreHelper.saveVideoToGallery(this, file, "video/mp4", false) },
                )
            }
        }
    }

    /** 把选中的素材复制到 cache（保留原文件名，缩略图与状态栏显示它）；失败返回 null。 */
    private fun copyUriToCacheFile(uri: Uri): File? = runCatching {
        val name = uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "pick"
        val outFile = File(cacheDir, "pagviewer_${System.currentTimeMillis()}_$name")
        contentResolver.openInputStream(uri)?.use { input -> outFile.outputStream().use { input.copyTo(it) } }
        outFile.takeIf { it.length() > 0 }
    }.getOrNull()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ViewerSampleScreen(
    controller: ViewerController,
    onBack: () -> Unit,
    copyUriToCache: (Uri) -> File?,
    saveToGallery: (File) -> Uri?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingPick = remember { mutableStateOf<PendingPick?>(null) }
    val rangeStart = remember { mutableStateOf("0") }
    val rangeDuration = remember { mutableStateOf("1") }
    val deleteStart = remember { mutableStateOf("0") }
    val deleteDuration = remember { mutableStateOf("1") }
    val exportWidth = remember { mutableStateOf(controller.currentFile?.width()?.toString() ?: "720") }
    val exportHeight = remember { mutableStateOf(controller.currentFile?.height()?.toString() ?: "1280") }
    val scaleMode = remember { mutableStateOf(2) }
    val backend = remember { mutableStateOf(PagViewerExporter.BACKEND_MEDIA_CODEC) }
    val exporting = remember { mutableStateOf(false) }
    val showMetadata = remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val request = pendingPick.value
        pendingPick.value = null
        if (uri != null && request != null) {
            scope.launch { applyPickedUri(uri, request, copyUriToCache, controller, controller.onToast) }
        }
    }
    val pick: (PendingPick) -> Unit = { request ->
        pendingPick.value = request
        picker.launch("*/*")
    }
    DisposableEffect(controller) { ViewerControllerDisposer(controller) }
    LaunchedEffect(controller) {
        while (true) {
            controller.refreshPlaybackState()
            delay(200)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { PageTitleText("模板素材替换") },
                navigationIcon = { backNavigationIcon(onBack = onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color(0xFFF5F6F9)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(Color.Black)
            ) {
                AndroidView(factory = { controller.pagView }, modifier = Modifier.fillMaxSize())
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { controller.togglePlayback() }) { Text(if (controller.isPlaying) "暂停" else "播放") }
                OutlinedButton(onClick = { controller.replay() }) { Text("重播") }
                Text(
                    "${controller.formatPlaybackTime((controller.progress * controller.durationUs).toLong())} / " +
                        controller.formatPlaybackTime(controller.durationUs),
                    fontSize = 13.sp
                )
            }
            Slider(
                value = controller.progress.toFloat(),
                onValueChange = {
                    controller.isScrubbing = true
                    controller.progress = it.toDouble()
                },
                onValueChangeFinished = {
                    controller.seekToProgress(controller.progress)
                    controller.isScrubbing = false
                }
            )
            Text(controller.stateMessage, fontSize = 13.sp, color = Color(0xFF1B243E))
            Text(
                controller.templateMetadataSummary,
                fontSize = 12.sp,
                color = Color(0xFF1976D2),
                modifier = Modifier.clickable { showMetadata.value = !showMetadata.value }
            )
            if (showMetadata.value) Text(controller.templateMetadataDetail, fontSize = 11.sp, color = Color(0xFF7A8499))

            SectionLabel("占位图（${controller.items.size}）")
            controller.items.forEachIndexed { row, item ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.defaultImage?.let { Image(it.asImageBitmap(), contentDescription = item.title, modifier = Modifier.size(40.dp)) }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.title, fontSize = 13.sp)
                        Text(item.image?.let { File(it).name } ?: "原图", fontSize = 11.sp, color = Color(0xFF7A8499))
                    }
                    OutlinedButton(onClick = { pick(PendingPick(row, isRange = false)) }) { Text("替换", fontSize = 12.sp) }
                    OutlinedButton(onClick = {
                        pick(PendingPick(row, isRange = true, rangeStart = micros(rangeStart.value), rangeDuration = micros(rangeDuration.value)))
                    }) { Text("区间", fontSize = 12.sp) }
                    OutlinedButton(onClick = { controller.revertItem(row) }) { Text("还原", fontSize = 12.sp) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(rangeStart.value, RangeReplaceStartUpdater(rangeStart), Modifier.weight(1f), label = { Text("区间开始(秒)") })
                OutlinedTextField(rangeDuration.value, RangeReplaceDurationUpdater(rangeDuration), Modifier.weight(1f), label = { Text("区间时长(秒)") })
            }

            SectionLabel("删除时间段")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(deleteStart.value, DeleteRangeStartUpdater(deleteStart), Modifier.weight(1f), label = { Text("删除开始(秒)") })
                OutlinedTextField(deleteDuration.value, DeleteRangeDurationUpdater(deleteDuration), Modifier.weight(1f), label = { Text("删除时长(秒)") })
                Button(onClick = { controller.deleteTimeRange(micros(deleteStart.value), micros(deleteDuration.value)) }) { Text("删除") }
            }

            SectionLabel("导出 MP4")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(exportWidth.value, ExportWidthUpdater(exportWidth), Modifier.weight(1f), label = { Text("导出宽") })
                OutlinedTextField(exportHeight.value, ExportHeightUpdater(exportHeight), Modifier.weight(1f), label = { Text("导出高") })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val modes = listOf(ExportScaleMode0Setter(scaleMode), ExportScaleMode1Setter(scaleMode), ExportScaleMode2Setter(scaleMode), ExportScaleMode3Setter(scaleMode))
                listOf("None", "Stretch", "LetterBox", "Zoom").forEachIndexed { mode, label ->
                    FilterChip(selected = scaleMode.value == mode, onClick = modes[mode], label = { Text(label, fontSize = 11.sp) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = backend.value == PagViewerExporter.BACKEND_MEDIA_CODEC, onClick = ExportBackend1Setter(backend), label = { Text("MediaCodec") })
                FilterChip(selected = backend.value == PagViewerExporter.BACKEND_FFMPEG, onClick = ExportBackend2Setter(backend), label = { Text("FFmpeg") })
            }
            Button(
                enabled = !exporting.value,
                onClick = {
                    val file = controller.currentFile ?: return@Button
                    exporting.value = true
                    controller.showStatus("导出中…")
                    scope.launch {
                        exportAndReport(
                            controller, context, file,
                            exportWidth.value.toIntOrNull() ?: 0, exportHeight.value.toIntOrNull() ?: 0,
                            scaleMode.value, backend.value, saveToGallery, exporting, controller.onToast,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (exporting.value) "导出中…" else "开始导出") }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, fontSize = 15.sp, color = Color(0xFF1B243E), modifier = Modifier.padding(top = 6.dp))
}

/** 秒数文本转微秒；不是数字时得 -1，由控制器按无效区间处理。 */
private fun micros(seconds: String): Long = seconds.trim().toDoubleOrNull()?.let { (it * 1_000_000).toLong() } ?: -1L
