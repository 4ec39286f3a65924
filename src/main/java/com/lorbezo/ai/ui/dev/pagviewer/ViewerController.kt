/*
 * Drives a libpag PAGView for a developer viewer screen. It loads a bundled PAG asset, lists the
 * composition's editable image slots, and lets callers replace, range-replace or revert those
 * slots, cut time ranges, drag layers by touch and control playback. The Compose state fields are
 * what the UI observes, and editing methods refresh them through replay, showStatus or the reload
 * helpers. pagView is lateinit and must be assigned before any method that touches it runs.
 * loadDefaultPAG sets currentFile, and the editing methods return early while it is null. Row
 * arguments are positions in the current items list.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.libpag.PAGFile
import org.libpag.PAGImage
import org.libpag.PAGImageLayer
import org.libpag.PAGLayer
import org.libpag.PAGMovie
import org.libpag.PAGView

class ViewerController(private val context: Context) {
    lateinit var pagView: PAGView
    var currentFile: PAGFile? = null
    /**
     * Always reassigned as a new list, never mutated in place, so Compose sees each change.
     */
    var items by mutableStateOf<List<EditableItem>>(emptyList())
    var stateMessage by mutableStateOf("")
    var templateMetadataSummary by mutableStateOf("")
    var templateMetadataDetail by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var progress by mutableStateOf(0.0)
    var durationUs by mutableStateOf(0L)
    /**
     * Plain field, not Compose state. While true, refreshPlaybackState leaves progress alone so a
     * slider being dragged is not overwritten.
     */
    var isScrubbing = false
    var onToast: (String) -> Unit = {}

    /**
     * Touch-drag state, set on ACTION_DOWN and read by later MOVE and UP events of the same
     * gesture.
     */
    private var selectedLayer: PAGLayer? = null
    /**
     * Layer matrix captured at touch-down. Each move rebuilds from it plus the total offset, so
     * translations never pile up across events.
     */
    private var selectedBaseMatrix: Matrix? = null
    private var panStartX = 0f
    private var panStartY = 0f
    private var layerDragged = false

    fun loadDefaultPAG() {
        try {
            currentFile = PAGFile.Load(readAsset("test/pagviewer/audio.pag"))
        } catch (e: Exception) {
            onToast("加载失败: ${e.message}")
            return
        }
        if (currentFile == null) {
            onToast("加载失败: 资源不存在 audio.pag")
            return
        }
        // Drops any selection from a previous gesture before the new composition is attached.
        selectedLayer = null
        pagView.setComposition(currentFile)
        reloadEditableItems()
        updateTemplateMetadata()
        replay()
        showStatus("当前: audio.pag，占位图: ${items.size}，时长: ${formatDuration(currentFile!!.duration())}")
    }

    /**
     * Copies the asset in 8 KB chunks until read returns a non-positive count (-1 at end of
     * stream). Both streams are closed by use.
     */
    private fun readAsset(name: String): ByteArray =
        context.assets.open(name).use { input ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read > 0) {
                    output.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                output.toByteArray()
            }
        }

    fun reloadEditableItems() {
        val file = currentFile ?: return
        items = buildList {
            // A null index array yields an empty list. Otherwise each editable index gets one item
            // with a title and its decoded default image.
            file.getEditableIndices(PAGLayer.LayerTypeImage)?.forEach { index ->
                add(EditableItem(index, buildLayerTitle(index), defaultImage = defaultImage(index)))
            }
        }
    }

    /**
     * Produces for example "#3 Logo, Image Layer" when one of two layers has no name, or
     * "editableIndex=3" when no layers or file exist.
     */
    private fun buildLayerTitle(editableIndex: Int): String {
        val file = currentFile ?: return "editableIndex=$editableIndex"
        val layers = file.getLayersByEditableIndex(editableIndex, PAGLayer.LayerTypeImage)
        if (layers.isNullOrEmpty()) return "editableIndex=$editableIndex"
        return buildString {
            append("#").append(editableIndex).append(" ")
            layers.forEachIndexed { i, layer ->
                if (i > 0) append(", ")
                append(layer.layerName().orEmpty().ifEmpty { "Image Layer" })
            }
        }
    }

    private fun defaultImage(editableIndex: Int): Bitmap? {
        val file = currentFile ?: return null
        val layers = file.getLayersByEditableIndex(editableIndex, PAGLayer.LayerTypeImage)
        if (layers.isNullOrEmpty()) return null
        val layer = layers[0]
        if (layer !is PAGImageLayer) return null
        val imageBuffer = layer.imageBytes() ?: return null
        // Reads a duplicate rewound to 0, so the layer's own buffer position is left unchanged.
        // Only the first layer sharing the index is used.
        val buffer = imageBuffer.duplicate().apply { position(0) }
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // Yields null if the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Tries a still image first and falls back to a movie. It is null when neither accepts the
     * path.
     */
    private fun makeReplacement(path: String): PAGImage? =
        PAGImage.FromPath(path) ?: PAGMovie.MakeFromFile(path)

    fun replaceItem(row: Int, file: File) {
        val pagFile = currentFile ?: return
        val path = file.absolutePath
        val image = makeReplacement(path)
        if (image == null) {
            onToast("替换失败：不支持的图片或视频")
            return
        }
        val editableIndex = items[row].editableIndex
        // Range replacements are cleared before the whole-slot replacement so earlier intervals do
        // not remain.
        pagFile.clearImageReplacements(editableIndex)
        val videoDuration = videoDuration(path)
        // Trims only when videoDuration reports a positive length. Otherwise trimmed stays false
        // and the status omits the kept duration.
        val trimmed = if (videoDuration > 0) pagFile.trimEditableImageLayerDuration(editableIndex, videoDuration) else false
        pagFile.replaceImage(editableIndex, image)
        updateItem(row) { it.copy(image = path, defaultImage = thumbnail(path)) }
        replay()
        showStatus("已替换 #$editableIndex ${file.name}" + if (trimmed) "，保留 ${formatDuration(videoDuration)}" else "")
    }

    fun addRangeReplacement(row: Int, file: File, start: Long, duration: Long) {
        val pagFile = currentFile ?: return
        val path = file.absolutePath
        val image = makeReplacement(path)
        if (image == null) {
            onToast("区间替换失败：不支持的图片或视频")
            return
        }
        // The item row changes only on success, but replay and the status message run either way.
        val ok = pagFile.addImageReplacement(items[row].editableIndex, image, start, duration)
        if (ok) updateItem(row) { it.copy(image = path, defaultImage = thumbnail(path)) }
        replay()
        // start 1_500_000 and duration 2_000_000 display as "1.50s~3.50s".
        showStatus("区间替换${if (ok) "成功" else "失败"} #${items[row].editableIndex} ${formatDuration(start)}~${formatDuration(start + duration)}")
    }

    fun revertItem(row: Int) {
        val pagFile = currentFile ?: return
        val editableIndex = items[row].editableIndex
        // Removes both the full replacement and any interval replacements, then re-reads the
        // layer's own image for the thumbnail.
        pagFile.replaceImage(editableIndex, null)
        pagFile.clearImageReplacements(editableIndex)
        updateItem(row) { it.copy(image = null, defaultImage = defaultImage(editableIndex)) }
        replay()
        showStatus("已清除替换 #$editableIndex")
    }

    fun deleteTimeRange(start: Long, duration: Long): Boolean {
        val pagFile = currentFile ?: return false
        // Short-circuits, so a negative start or non-positive duration never reaches
        // removeTimeRange.
        val ok = start >= 0 && duration > 0 && pagFile.removeTimeRange(start, duration)
        if (ok) {
            // Items and metadata are rebuilt because removing time can change the composition's
            // layers and duration.
            reloadEditableItems()
            updateTemplateMetadata()
            replay()
            showStatus("已删除 ${formatDuration(start)}~${formatDuration(start + duration)}，当前时长 ${formatDuration(pagFile.duration())}")
        } else {
            onToast("删除失败：区间无效")
        }
        return ok
    }

    /**
     * Silently ignores a row outside the list.
     */
    private fun updateItem(row: Int, transform: (EditableItem) -> EditableItem) {
        val list = items.toMutableList()
        if (row in list.indices) {
            list[row] = transform(list[row])
            items = list
        }
    }

    fun updateTemplateMetadata() {
        val file = currentFile ?: return
        // Metadata lives in the markers of layers named "__maker__". Each marker with a non-empty
        // comment is pretty-printed and tagged as valid or invalid JSON.
        val layers = file.getLayersByName("__maker__")
        if (layers.isNullOrEmpty()) {
            templateMetadataSummary = "模板元数据：未找到 __maker__ 图层"
            templateMetadataDetail = templateMetadataSummary
            return
        }
        val builder = StringBuilder()
        var markerCount = 0
        layers.forEach { layer ->
            val markerList = layer.markers()
            val layerName = layer.layerName().orEmpty().ifEmpty { "未命名图层" }
            builder.append("图层：").append(layerName).append('\n')
            markerList?.let { markers ->
                markerCount += markers.size
                markers.forEachIndexed { index, marker ->
                    marker?.mComment?.takeIf { it.isNotEmpty() }?.let { comment ->
                        val result = formatJson(comment)
                        val status = if (result.second) "合法 JSON" else "非法 JSON"
                        builder.append("Marker ").append(index).append(" [").append(status).append("]\n")
                            .append(result.first).append("\n\n")
                    }
                }
            }
            builder.append("---\n")
        }
        templateMetadataSummary = "模板元数据：图层 ${layers.size}，Marker $markerCount"
        templateMetadataDetail = "$templateMetadataSummary\n\n$builder"
    }

    /**
     * Only a JSON object or array counts as valid and is re-indented by 2. A scalar such as "42"
     * or a parse error returns the text unchanged with false.
     */
    private fun formatJson(text: String?): Pair<String, Boolean> {
        if (text == null) return "" to false
        return try {
            val value = JSONTokener(text).nextValue()
            when (value) {
                is JSONObject -> value.toString(2) to true
                is JSONArray -> value.toString(2) to true
                else -> text to false
            }
        } catch (_: Exception) {
            text to false
        }
    }

    /**
     * Returns false when no file is loaded and for actions not handled here, so those events are
     * left unconsumed.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        if (currentFile == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                panStartX = event.x
                panStartY = event.y
                layerDragged = false
                selectedLayer = null
                // Takes the first layer returned for the point. If none is found, later moves do
                // nothing but are still consumed.
                pagView.getLayersUnderPoint(event.x, event.y)?.firstOrNull()?.let {
                    selectedLayer = it
                    selectedBaseMatrix = it.matrix()
                    showStatus("选中图层: ${it.layerName()} type=${it.layerType()}")
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val layer = selectedLayer
                val baseMatrix = selectedBaseMatrix
                if (layer != null && baseMatrix != null) {
                    layerDragged = true
                    val matrix = Matrix(baseMatrix)
                    // Down at (100,200) and move to (130,180) apply a translation of (30,-20)
                    // after the base matrix.
                    matrix.postTranslate(event.x - panStartX, event.y - panStartY)
                    layer.setMatrix(matrix)
                    pagView.flush()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A tap without movement does not restart playback. After a drag, replay restarts
                // from the beginning.
                if (selectedLayer != null && layerDragged) {
                    replay()
                }
                return true
            }
        }
        return false
    }

    /**
     * Resets the view to the current composition at progress 0 and flushes the first frame. It
     * then syncs the Compose fields and starts playback.
     */
    fun replay() {
        val file = currentFile ?: return
        pagView.stop()
        pagView.setComposition(file)
        pagView.setProgress(0.0)
        pagView.flush()
        refreshPlaybackState()
        pagView.play()
    }

    fun togglePlayback() {
        if (currentFile == null) return
        val normalized = pagView.getProgress().coerceIn(0.0, 1.0)
        if (pagView.isPlaying()) {
            pagView.pause()
        } else {
            // Restart from the beginning once playback has reached the end
            if (normalized >= 0.999) {
                pagView.setProgress(0.0)
                pagView.flush()
            }
            pagView.play()
        }
        refreshPlaybackState()
    }

    /**
     * Leaves isPlaying untouched. Playback continues from the new position if it was running.
     */
    fun seekToProgress(value: Double) {
        if (currentFile == null) return
        val clampedProgress = value.coerceIn(0.0, 1.0)
        pagView.setProgress(clampedProgress)
        pagView.flush()
        progress = clampedProgress
        durationUs = currentFile?.duration() ?: 0L
    }

    fun refreshPlaybackState() {
        val file = currentFile
        durationUs = file?.duration() ?: 0L
        if (file == null) {
            isPlaying = false
            progress = 0.0
            return
        }
        isPlaying = pagView.isPlaying()
        if (!isScrubbing) {
            progress = pagView.getProgress().coerceIn(0.0, 1.0)
        }
    }

    fun showStatus(text: String?) {
        stateMessage = text ?: ""
    }

    fun release() {
        // The isInitialized check covers a view that was never assigned, and runCatching swallows
        // any failure from freeCache.
        if (::pagView.isInitialized) runCatching { pagView.freeCache() }
    }

    /**
     * 1_234_567 µs formats as "1.23s". The default locale decides the decimal separator.
     */
    fun formatDuration(us: Long): String = String.format("%.2fs", us / 1_000_000.0)

    fun formatPlaybackTime(us: Long): String {
        // Negative input clamps to 0. 125_000_000 µs gives 125 s, shown as "02:05". Minutes are
        // not wrapped into hours.
        val totalSeconds = max(0L, us / 1_000_000L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return String.format("%02d:%02d", minutes, seconds)
    }
}
