package com.lorbezo.ai.ui.cover

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.VideoUtil
import com.lorbezo.ai.util.pag.PagUtil
import java.io.File
import org.libpag.PAGFile
import org.libpag.PAGImage
import org.libpag.PAGLayer
import org.libpag.PAGView

private fun refreshPagPreview(
    pagViewState: MutableState<PAGView?>,
    pagFileState: MutableState<PAGFile?>,
    editableTexts: List<CoverConfig>,
    currentValues: SnapshotStateList<String>
) {
    val pagView = pagViewState.value ?: return
    // Falls back to the view's own composition when the state holds no file.
    val pagFile = pagFileState.value ?: pagView.composition as? PAGFile ?: return

    applyPagTexts(pagFile, editableTexts, currentValues.toList())

    // Rewinds to the start so the new texts play from the first frame.
    pagView.progress = 0.0
    pagView.play()
}

private fun readFlag(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun writeFlag(flagState: MutableState<Boolean>, value: Boolean) {
    flagState.value = value
}

private fun saveCoverWithPagToGallery(
    context: Activity,
    coverBitmap: Bitmap,
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    videoPath: String?,
    isImageLayer: Boolean,
    selectedPortraitSegmentedBitmap: Bitmap?,
    onVideoMuxCompleted: ((Boolean) -> Unit)? = null
) {
    // Composing and writing run off the UI thread; toasts and the callback are posted back with
    // runOnUiThread.
    getCoverSaveExecutor().execute {
        val finalBitmap: Bitmap = if (isImageLayer) {
            composeImageLayerCover(
                pagPath = pagPath,
                editableTexts = editableTexts,
                currentValues = currentValues,
                coverBitmap = coverBitmap,
                selectedPortraitSegmentedBitmap = selectedPortraitSegmentedBitmap
            )
        } else {
            composeNormalCover(
                pagPath = pagPath,
                editableTexts = editableTexts,
                currentValues = currentValues,
                coverBitmap = coverBitmap
            )
        }

        val resolver = context.contentResolver
        val fileName = "cover_${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")

            // RELATIVE_PATH exists only from Android Q; older versions keep the default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "Newdo"
                )
            }
        }

        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // With no MediaStore row nothing is written and the callback gets false.
        if (uri == null) {
            context.runOnUiThread {
                ToastUtil.showShortMessage(context, "保存失败")
                onVideoMuxCompleted?.invoke(false)
            }
            return@execute
        }

        resolver.openOutputStream(uri)?.use { output ->
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }

        context.runOnUiThread {
            ToastUtil.showShortMessage(context, "封面已保存至相册")
        }

        val videoCoverBitmap = if (!videoPath.isNullOrEmpty()) {
            createVideoCoverBitmap(finalBitmap, videoPath)
        } else {
            null
        }
        // The callback reports the sidecar result, so it gets false when there is no video path
        // even though the image was saved.
        val sidecarSaved = !videoPath.isNullOrEmpty() && videoCoverBitmap != null &&
            VideoUtil.saveCoverSidecar(videoPath, videoCoverBitmap)
        context.runOnUiThread {
            onVideoMuxCompleted?.invoke(sidecarSaved)
        }
    }
}

private fun composeNormalCover(
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    coverBitmap: Bitmap
): Bitmap {
    // Any missing path, failed load or failed compose falls back to the unmodified cover.
    if (pagPath.isNullOrEmpty()) return coverBitmap

    val pagFile = PAGFile.Load(pagPath) ?: return coverBitmap
    applyPagTexts(pagFile, editableTexts, currentValues)
    return PagUtil.composePagWithBitmap(pagFile, coverBitmap, 0.0) ?: coverBitmap
}

private fun composeImageLayerCover(
    pagPath: String?,
    editableTexts: List<CoverConfig>,
    currentValues: List<String>,
    coverBitmap: Bitmap,
    selectedPortraitSegmentedBitmap: Bitmap?
): Bitmap {
    if (pagPath.isNullOrEmpty()) return coverBitmap

    val pagFile = PAGFile.Load(pagPath) ?: return coverBitmap
    applyPagTexts(pagFile, editableTexts, currentValues)
    // Texts and images must be set on the PAG before it is rendered below.
    replacePagImageLayers(pagFile, editableTexts, coverBitmap, selectedPortraitSegmentedBitmap)

    // The image layers already carry the cover, so the PAG is rendered onto a blank canvas.
    val outputBitmap = Bitmap.createBitmap(
        coverBitmap.width,
        coverBitmap.height,
        Bitmap.Config.ARGB_8888
    )
    // A failed render falls back to the unmodified cover.
    return PagUtil.composePagWithBitmap(pagFile, outputBitmap, 0.0) ?: coverBitmap
}

private fun readPagDefaultTexts(pagFile: PAGFile, editableTexts: List<CoverConfig>): List<String> {
    // The result lines up index for index with editableTexts; image entries, entries without
    // pagIndex and failed reads all give "".
    return editableTexts.map { layer ->
        val isImageLayer = isImageConfig(layer)
        if (isImageLayer) {
            ""
        } else {
            val editableIndex = layer.pagIndex ?: return@map ""
            try {
                pagFile.getTextData(editableIndex)?.text.orEmpty()
            } catch (e: Exception) {
                ""
            }
        }
    }
}

private fun replacePagImageLayers(
    pagFile: PAGFile,
    editableTexts: List<CoverConfig>,
    coverBitmap: Bitmap,
    selectedPortraitSegmentedBitmap: Bitmap?
) {
    editableTexts.forEach { item ->
        val editableIndex = item.pagIndex ?: return@forEach
        val fieldName = item.fieldName.orEmpty().lowercase()
        // Only "background" and "person" fields (any case) are replaced; "person" is skipped while
        // no segmented bitmap is selected.
        val sourceBitmap = when (fieldName) {
            "background" -> coverBitmap
            "person" -> selectedPortraitSegmentedBitmap
            else -> null
        } ?: return@forEach
        val layers = pagFile.getLayersByEditableIndex(editableIndex, PAGLayer.LayerTypeImage)
        val imageLayer = layers?.firstOrNull()
        val bounds = imageLayer?.bounds
        // With no image layer found, the whole PAG size is used as the crop target.
        val layerWidth = bounds?.width()?.toInt() ?: pagFile.width()
        val layerHeight = bounds?.height()?.toInt() ?: pagFile.height()
        LogUtil.d(
            "CoverStep3",
            "替换图片图层: fieldName=$fieldName, pagIndex=$editableIndex, layerSize=${layerWidth}x$layerHeight"
        )
        val cropped = coverScaleAndCrop(sourceBitmap, layerWidth, layerHeight)
        pagFile.replaceImage(editableIndex, PAGImage.FromBitmap(cropped))
    }
}

// Scales the source to fill the target size, then center-crops the overflow.
private fun coverScaleAndCrop(src: Bitmap, targetW: Int, targetH: Int): Bitmap {
    // A non-positive target leaves the source uncropped rather than failing.
    if (targetW <= 0 || targetH <= 0) return src
    // Returns the same bitmap, not a copy, when sizes already match.
    if (src.width == targetW && src.height == targetH) return src

    val srcRatio = src.width.toFloat() / src.height.toFloat()
    val tgtRatio = targetW.toFloat() / targetH.toFloat()

    val scaledW: Int
    val scaledH: Int
    if (srcRatio > tgtRatio) {
        scaledH = targetH
        // Truncating the float product can land one pixel short of the target, so each scaled side
        // is clamped up; otherwise createBitmap below would run out of bounds. Example: 1000x500
        // into 300x300 scales to 600x300 and crops from x=150, y=0.
        scaledW = (targetH.toFloat() * srcRatio).toInt().coerceAtLeast(targetW)
    } else {
        scaledW = targetW
        scaledH = (targetW.toFloat() / srcRatio).toInt().coerceAtLeast(targetH)
    }
    val scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, true)
    val x = ((scaledW - targetW) / 2).coerceAtLeast(0)
    val y = ((scaledH - targetH) / 2).coerceAtLeast(0)
    return Bitmap.createBitmap(scaled, x, y, targetW, targetH)
}

private fun isImageConfig(item: CoverConfig): Boolean {
    return item.coverType.equals("image", ignoreCase = true)
}

private fun resolveInitialPersonEffect(editableTexts: List<CoverConfig>): CoverPortraitEffect {
    val personField = editableTexts.firstOrNull {
        it.coverType.equals("image", ignoreCase = true) &&
            it.fieldName.equals("person", ignoreCase = true)
    } ?: return CoverPortraitEffect.PersonFront.None()

    // stroke is read as an index into personFrontEffectOptions; a missing or out-of-range index
    // gives None.
    val selectedIndex = personField.stroke ?: return CoverPortraitEffect.PersonFront.None()
    return personFrontEffectOptions.getOrNull(selectedIndex)?.effect
        ?: CoverPortraitEffect.PersonFront.None()
}

private fun CoverPortraitEffect.toOutline(): CoverPortraitEffect.Outline {
    // Person-behind effects carry no outline.
    return when (this) {
        is CoverPortraitEffect.PersonBehind -> CoverPortraitEffect.Outline.None
        is CoverPortraitEffect.PersonFront -> outline
    }
}
