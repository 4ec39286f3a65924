/*
 * Turns a picked or photographed image into a layered cover preview. The activity owns the
 * Context-bound helpers (camera Uri, permission request, bitmap decoding with EXIF rotation,
 * toasts) and passes them to the screen as lambdas. Inside the screen, a new 3:4 crop in
 * croppedBitmap restarts the first LaunchedEffect, which writes scaledBitmap and then
 * segmentedPortrait. A new segmentedPortrait, or a new effect index, restarts the second
 * LaunchedEffect, which renders the outline and swaps the PAG images. processState is written by
 * both effects and drives the overlay, the status text and whether the buttons and chips are
 * enabled.
 */
package com.lorbezo.ai.ui.dev

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffectRenderer
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.aliyun.OSSManager
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import com.lorbezo.ai.util.segment.SegmentUtil
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.libpag.PAGFile
import org.libpag.PAGImage
import org.libpag.PAGView

/**
 * Sets the Compose content and exposes this activity's helpers to CoverDemoScreen as callbacks, so
 * all processing state lives in the screen.
 */
class CoverDemoActivity : BaseAppCompatActivity() {

    companion object {
        private const val TAG = "CoverDemoActivity"
    }

    /**
     * The camera button sets this just before the camera launches, and the TakePicture result
     * reads it back, because that contract reports only a success flag and not the Uri.
     */
    private var cameraImageUri: Uri? = null

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                CoverDemoScreen(
                    onBack = { finish() },
                    onCreateCameraUri = { createCameraUri() },
                    onDecodeBitmapFromUri = { uri -> decodeBitmapFromUri(uri) },
                    onGetCameraUri = { cameraImageUri },
                    onSetCameraUri = { uri -> cameraImageUri = uri },
                    onRequestCameraPermission = { onGranted -> requestCameraPermission(onGranted) },
                    onToast = { msg -> toast(msg) }
                )
            }
        }
    }

    /**
     * Each call names a new timestamped file under filesDir but does not create it; the camera app
     * writes to it through the returned content Uri. getUriForFile throws unless a FileProvider
     * with this authority is configured to cover filesDir.
     */
    private fun createCameraUri(): Uri {
        val imageFile = File(filesDir, "camera_cover_demo_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(
            this,
            "com.lorbezo.ai.fileprovider",
            imageFile
        )
    }

    private fun requestCameraPermission(onGranted: () -> Unit) {
        // When the permission is already granted, the action runs at once and no request dialog is
        // shown.
        if (XXPermissions.isGrantedPermissions(this, listOf(PermissionLists.getCameraPermission()))) {
            onGranted()
            return
        }
        XXPermissions.with(this).permission(PermissionLists.getCameraPermission())
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request(object : OnPermissionCallback {
                override fun onResult(
                    grantedList: List<IPermission>,
                    deniedList: List<IPermission>
                ) {
                    // Any denied entry ends here with a toast, so onGranted runs only when nothing
                    // was denied.
                    if (deniedList.isNotEmpty()) {
                        toast("需要相机权限才能拍照")
                        return
                    }
                    onGranted()
                }
            })
    }

    /**
     * Returns null when the Uri cannot be opened, the bytes do not decode or any step throws;
     * failures are logged and not propagated.
     */
    private fun decodeBitmapFromUri(uri: Uri): Bitmap? {
        return runCatching {
            // runCatching is inline, so this return leaves decodeBitmapFromUri itself and hands
            // back null without reaching the EXIF read.
            val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return null

            // A second stream is opened because decodeStream has used up the first; if the Uri
            // cannot be reopened, the orientation counts as normal.
            val orientation = contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL

            // Only the three pure rotations are handled; mirrored or transposed EXIF values fall
            // to else and leave the pixels as decoded.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Like the null return above, this leaves the whole function and returns the decoded
            // bitmap without making a copy.
            if (degrees == 0f) return bitmap

            val matrix = Matrix().apply { postRotate(degrees) }
            // For 90 or 270 degrees the copy has width and height swapped, e.g. a 4000x3000 decode
            // tagged ROTATE_90 comes out as 3000x4000.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.onFailure { throwable ->
            Log.e(TAG, "decodeBitmapFromUri 失败: ${throwable.message}", throwable)
        }.getOrNull()
    }
}

/**
 * 封面合成 Demo 页：人像分割 + 描边效果 + PAG 图层替换。
 *
 * 流程：
 * 1. 选择图片 → 中心裁剪 3:4
 * 2. 按 PAG 图层目标尺寸缩放 / 中心裁剪
 * 3. 上传 OSS → 调用智能抠图 (segmentBody)
 * 4. 解码抠图结果为透明背景 Bitmap
 * 5. 应用所选描边效果（[CoverPortraitEffectRenderer]）
 * 6. 将带效果人像图片替换到 PAG 图层 0，原图替换到图层 1
 *
 * 切换描边效果只会重新渲染（步骤 5/6），不会重复请求分割接口（步骤 1-4 的产物会被缓存）。
 */

/** Demo 页支持的描边效果集合 */
private val effectOptions = listOf(
    EffectOption("撕纸描边", CoverPortraitEffect.PersonFront.TearPaper()),
    EffectOption("平滑描边", CoverPortraitEffect.PersonFront.Smooth()),
    EffectOption("粗糙描边", CoverPortraitEffect.PersonFront.Rough()),
    EffectOption("左偏移描边", CoverPortraitEffect.PersonFront.LeftOffset()),
    EffectOption("无描边-前置", CoverPortraitEffect.PersonFront.None()),
    EffectOption("人物在后", CoverPortraitEffect.PersonBehind)
)

/**
 * 按 3:4 比例（宽:高 = 0.75）做中心裁剪。
 * 截取时直接按比例算宽/高，不缩放。
 */
private fun centerCropTo3x4(source: Bitmap): Bitmap {
    val srcW = source.width
    val srcH = source.height
    // An empty bitmap is returned as is, so the ratio below never divides by zero.
    if (srcW <= 0 || srcH <= 0) return source
    val target = 0.75f  // 3:4 中宽/高
    val srcRatio = srcW.toFloat() / srcH
    // Example: 4000x3000 has ratio 1.33 > 0.75, so the crop is 2250x3000 at left 875; 1000x2000
    // has ratio 0.5, so the crop is 1000x1333 at top 333. coerceIn keeps the crop inside the
    // source after truncation.
    val (cropW, cropH) = if (srcRatio > target) {
        // 原图偏宽 → 按高裁左右
        ((srcH * target).toInt().coerceIn(1, srcW) to srcH)
    } else {
        // 原图偏高 → 按宽裁上下
        (srcW to (srcW / target).toInt().coerceIn(1, srcH))
    }
    val left = ((srcW - cropW) / 2).coerceAtLeast(0)
    val top = ((srcH - cropH) / 2).coerceAtLeast(0)
    // createBitmap with an offset takes a sub-region at full resolution, with no resampling.
    return Bitmap.createBitmap(source, left, top, cropW, cropH)
}

/** 上传 OSS / 调用智能抠图前的最长边限制 */
private const val MAX_API_IMAGE_SIZE = 1920

/**
 * 超过 [MAX_API_IMAGE_SIZE] 时按比例缩小到最长边 = 上限。
 */
private fun downscaleForApi(source: Bitmap): Bitmap {
    val maxSide = maxOf(source.width, source.height)
    // Images already within the limit come back as the same object.
    if (maxSide <= MAX_API_IMAGE_SIZE) return source
    // Example: 3000x4000 gives scale 0.48 and a 1440x1920 result; coerceAtLeast(1) keeps a very
    // thin image from shrinking to a 0-pixel side.
    val scale = MAX_API_IMAGE_SIZE.toFloat() / maxSide
    val newW = (source.width * scale).toInt().coerceAtLeast(1)
    val newH = (source.height * scale).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(source, newW, newH, true)
}

/**
 * 按 cover 方式等比缩放到至少覆盖 [targetW]×[targetH]，再中心裁剪到该尺寸。
 */
private fun coverScaleAndCrop(source: Bitmap, targetW: Int, targetH: Int): Bitmap {
    // A non-positive target or an exact size match returns the source unchanged, so a zero
    // reference size yields the input as is.
    if (targetW <= 0 || targetH <= 0) return source
    if (source.width == targetW && source.height == targetH) return source
    val srcRatio = source.width.toFloat() / source.height
    val targetRatio = targetW.toFloat() / targetH
    // The relatively shorter side is scaled to the target and the other side overshoots. Example:
    // 1440x1920 into 600x900 has ratio 0.75 > 0.667, so it scales to 675x900 and then crops
    // 600x900 from left 37.
    val (scaledW, scaledH) = if (srcRatio > targetRatio) {
        // 原图比目标宽
        (targetH * srcRatio).toInt().coerceAtLeast(targetW) to targetH
    } else {
        // coerceAtLeast makes up for float truncation, so the scaled image is never smaller than
        // the crop; createBitmap would reject a region outside the bitmap.
        targetW to (targetW / srcRatio).toInt().coerceAtLeast(targetH)
    }
    val scaled = Bitmap.createScaledBitmap(source, scaledW, scaledH, true)
    val left = ((scaledW - targetW) / 2).coerceAtLeast(0)
    val top = ((scaledH - targetH) / 2).coerceAtLeast(0)
    return Bitmap.createBitmap(scaled, left, top, targetW, targetH)
}

/**
 * 下载智能抠图结果（透明背景 PNG），按 cover 方式适配到 [reference] 的尺寸，
 * 与替换到图层 1 的原图对齐。
 */
private fun decodeSegmented(url: String, reference: Bitmap): Bitmap {
    // The whole response is read through a blocking stream, so this must run off the main thread,
    // as Effect A does on Dispatchers.IO.
    val bytes = URL(url).openStream().use { it.readBytes() }
    // ARGB_8888 keeps the transparent background of the cut-out.
    val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
    // A null decode becomes an exception, so Effect A's catch reports it as a segmentation
    // failure.
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        ?: throw IllegalStateException("抠图结果解码失败")
    // The upload may have been downscaled to 1920 on the long side, so the cut-out is scaled back
    // to the reference size to line up pixel for pixel with the layer-1 image.
    return coverScaleAndCrop(decoded, reference.width, reference.height)
}

/** Demo 使用的 PAG 模板：图层 0 放带效果人像，图层 1 放原图。 */
private const val COVER_DEMO_PAG_ASSET = "test/cover_demo.pag"

/**
 * 创建预览用 PAGView：加载 Demo 模板并循环播放，同时把 View / 文件引用交给调用方，
 * 布局变化时刷新显示区域信息（调试用）。
 */
private fun pagViewFactory(
    pagViewRef: MutableState<PAGView?>,
    pagFileRef: MutableState<PAGFile?>,
    pagSizeText: MutableState<String>,
): (Context) -> PAGView = { context ->
    PAGView(context).apply {
        // Load returns null for a missing or unreadable asset. The view then has no composition,
        // and pagFileRef is published as null.
        val file = PAGFile.Load(context.assets, COVER_DEMO_PAG_ASSET)
        if (file != null) {
            composition = file
            setRepeatCount(0)
        }
        // Publishing both refs lets the LaunchedEffects reach the view and file created inside
        // AndroidView; Effect B turns a null file into a template error.
        pagFileRef.value = file
        pagViewRef.value = this
        // Every layout pass rewrites the debug text with the current view size, using the file
        // captured when the factory ran.
        addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            pagSizeText.value = "PAGView 显示区域：${view.width}x${view.height}" +
                (file?.let { "，PAG 尺寸：${it.width()}x${it.height()}" } ?: "，PAG 模板加载失败")
        }
    }
}

/** 预览 View 就绪后开始播放模板（替换图层前显示占位效果）。 */
private val pagViewUpdate: (PAGView) -> Unit = { view ->
    if (view.composition != null && !view.isPlaying) view.play()
}

/** 把 [EffectOption] 映射到对应的 [CoverPortraitEffect.Outline]。 */
private fun EffectOption.outline(): CoverPortraitEffect.Outline = when (val effect = this.effect) {
    is CoverPortraitEffect.PersonBehind -> CoverPortraitEffect.Outline.None
    is CoverPortraitEffect.PersonFront -> effect.outline
}

/* ============================================================
 * Demo 主屏幕（Composable）
 * ============================================================ */
/**
 * @param onBack 返回按钮回调
 * @param onCreateCameraUri 创建相机拍照用的 Uri
 * @param onDecodeBitmapFromUri 解码 Uri 为 Bitmap
 * @param onGetCameraUri 读取当前等待解码的相机 Uri
 * @param onSetCameraUri 写入待解码的相机 Uri
 * @param onRequestCameraPermission 请求相机权限后执行 action
 * @param onToast 吐司提示
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoverDemoScreen(
    onBack: () -> Unit,
    onCreateCameraUri: () -> Uri?,
    onDecodeBitmapFromUri: (Uri) -> Bitmap?,
    onGetCameraUri: () -> Uri?,
    onSetCameraUri: (Uri?) -> Unit,
    onRequestCameraPermission: (() -> Unit) -> Unit,
    onToast: (String) -> Unit,
) {
    /* -------- 状态 -------- */
    // 原图（中心裁剪 3:4）
    val croppedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // 按 PAG 图层尺寸缩放裁剪后的图片，作为分割输入并替换到图层 1
    val scaledBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // 智能抠图结果（透明背景）—— 不随效果切换失效；切换效果只重新渲染它
    val segmentedPortrait = remember { mutableStateOf<Bitmap?>(null) }
    // PAG 文件 & View 的引用，供 LaunchedEffect 中替换图片/播放使用
    val pagFileRef = remember { mutableStateOf<PAGFile?>(null) }
    // Both refs are filled by pagViewFactory when the AndroidView is created, so code that runs
    // before then sees null.
    val pagViewRef = remember { mutableStateOf<PAGView?>(null) }
    // 当前选中的描边效果索引
    val selectedEffectIndex = remember { mutableStateOf(0) }
    // 处理状态
    val processState = remember { mutableStateOf<ProcessState>(ProcessState.Idle) }
    // PAG View 显示区域大小信息（调试用）
    val pagSizeText = remember { mutableStateOf("") }

    /* -------- 相册选图 -------- */
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Assigning croppedBitmap changes Effect A's key, which restarts the whole
            // segmentation pipeline for the new image.
            val source = onDecodeBitmapFromUri(uri)
            if (source != null) croppedBitmap.value = centerCropTo3x4(source)
            else onToast("无法解析图片")
        }
    }

    /* -------- 相机拍照 -------- */
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The camera button stored this Uri before launch; if it is null, the state is left
            // untouched.
            val uri = onGetCameraUri()
            if (uri != null) {
                val source = onDecodeBitmapFromUri(uri)
                if (source != null) croppedBitmap.value = centerCropTo3x4(source)
                else onToast("无法解析拍照图片")
            }
        }
    }

    /* ============================================================
     * Effect A：原图更新 → 上传 OSS → 智能抠图 → 缓存透明背景人像
     * ============================================================ */
    LaunchedEffect(croppedBitmap.value) {
        // A new croppedBitmap cancels any run of this block still in progress and starts a fresh
        // one; the initial null returns at once.
        val bitmap = croppedBitmap.value ?: return@LaunchedEffect
        try {
            // 1) 取出当前 PAG 图层尺寸对原图做 cover-crop
            //    优先用可编辑图片层 0 的 bounds，取不到时退化为合成尺寸。
            val pagFile = pagFileRef.value
            // Takes the first layer returned for editable index 0; with no file or no layer, the
            // sizes fall back as below.
            val targetLayer = pagFile?.getLayersByEditableIndex(0, 5)?.firstOrNull()
            val layerBounds = targetLayer?.bounds
            // The fallback order is layer bounds, then composition size, then 0; a 0 on either
            // side skips the cover-crop and uses the 3:4 crop as is.
            val targetW = layerBounds?.width()?.toInt() ?: pagFile?.width() ?: 0
            val targetH = layerBounds?.height()?.toInt() ?: pagFile?.height() ?: 0
            android.util.Log.d(
                "CoverDemo",
                "图片层实际尺寸: ${targetW}x${targetH}, 合成尺寸: ${pagFile?.width()}x${pagFile?.height()}"
            )
            val scaled = if (targetW > 0 && targetH > 0) {
                coverScaleAndCrop(bitmap, targetW, targetH)
            } else bitmap
            scaledBitmap.value = scaled
            // Clearing the cut-out restarts Effect B, which returns early on null, so an old
            // portrait is never rendered against the new scaled image.
            segmentedPortrait.value = null

            // A Processing state disables the buttons and chips until one of the effects sets Done
            // or Error.
            processState.value = ProcessState.Processing("正在进行人像分割（${scaled.width}x${scaled.height}）...")

            // 2) 缩小到接口尺寸上限后上传 OSS
            val uploadBitmap = downscaleForApi(scaled)
            // The callbacks write these vars, and the check below sees a result only if a callback
            // has run by the time uploadBitmap returns.
            var uploadedUrl: String? = null
            var uploadError: String? = null
            // The object name joins the stored user_id and the current time, so uploads made in
            // different milliseconds get distinct keys.
            val fileName = "cover/human_segment/input_image/" +
                "${MMKVUtils.getInt("user_id")}_${System.currentTimeMillis()}.jpeg"
            OSSManager.uploadBitmap(
                objectName = fileName,
                bitmap = uploadBitmap,
                onSuccess = { url -> uploadedUrl = url },
                onFailure = { error -> uploadError = error }
            )
            // A reported error and a missing or empty URL both throw, which leads to the catch
            // below with an Error state and a toast.
            if (uploadError != null || uploadedUrl.isNullOrEmpty()) {
                throw IllegalStateException("上传失败: ${uploadError ?: "未知错误"}")
            }

            // 3) 调用智能抠图接口
            var segmentedUrl: String? = null
            var segmentError: String? = null
            // uploadedUrl is a var captured by a lambda, so Kotlin cannot smart-cast it; the !!
            // relies on the check above having thrown for null.
            SegmentUtil.segmentBody(
                imageUrl = uploadedUrl!!,
                onSuccess = { url -> segmentedUrl = url },
                onFailure = { error -> segmentError = error }
            )
            // The same rule as for the upload applies: both vars are read right after segmentBody
            // returns.
            if (segmentError != null || segmentedUrl.isNullOrEmpty()) {
                throw IllegalStateException("人像分割失败: ${segmentError ?: "未知错误"}")
            }

            // 4) 获取透明背景人像并适配到图层尺寸
            val segmented = withContext(Dispatchers.IO) {
                // The download and decode run on the IO dispatcher, with scaled as the size
                // reference so the cut-out matches the layer-1 image.
                decodeSegmented(segmentedUrl!!, scaled)
            }
            // This assignment triggers Effect B; processState stays Processing until Effect B sets
            // Done or Error.
            segmentedPortrait.value = segmented
        } catch (t: Throwable) {
            // Cancellation, caused by a newer image or by leaving composition, is rethrown so it
            // is not shown as a failure.
            if (t is CancellationException) throw t
            android.util.Log.e("CoverDemo", "人像分割失败", t)
            // An empty message falls back to the exception's class name, so the shown reason is
            // never blank.
            val msg = t.message.orEmpty().ifBlank { t.javaClass.simpleName }
            processState.value = ProcessState.Error("人像分割失败：$msg")
            onToast("人像分割失败：$msg")
        }
    }

    /* ============================================================
     * Effect B：分割结果就绪 / 效果切换 → 重新渲染 → 替换 PAG 图层
     * 切换描边效果时不会再触发步骤 A 中的耗时网络请求。
     * ============================================================ */
    LaunchedEffect(segmentedPortrait.value, selectedEffectIndex.value) {
        // If any of the four inputs is missing, the effect returns; a missing PAG file also sets
        // an error state.
        val segmented = segmentedPortrait.value ?: return@LaunchedEffect
        // Effect A sets scaledBitmap before segmentedPortrait and never clears it, so whenever a
        // cut-out exists this is non-null.
        val scaled = scaledBitmap.value ?: return@LaunchedEffect
        val pagFile = pagFileRef.value ?: run {
            processState.value = ProcessState.Error("渲染失败：PAG 模板加载失败")
            return@LaunchedEffect
        }
        // pagViewRef is not a key, so if the view is missing, the next attempt comes only with a
        // new cut-out or a new effect choice.
        val pagView = pagViewRef.value ?: return@LaunchedEffect
        // The index comes from EffectSelector, which passes only positions in effectOptions, and
        // it starts at 0, so the lookup stays in range.
        val option = effectOptions[selectedEffectIndex.value]
        try {
            processState.value = ProcessState.Processing("正在应用「${option.label}」效果...")

            // The parameters come from the cut-out and the outline, and PersonBehind maps to
            // Outline.None; only the render below leaves the main thread.
            val params = CoverPortraitEffectRenderer.defaultOutlineParams(segmented, option.outline())
            // If a key changes during rendering, this run is cancelled when withContext resumes
            // and its result is dropped.
            val rendered = withContext(Dispatchers.Default) {
                CoverPortraitEffectRenderer.renderPortraitLayer(segmented, option.effect, params)
            }

            processState.value = ProcessState.Processing("正在替换PAG图片层...")

            // Layer 0 takes the fresh render each time, while layer 1 gets the same scaled image
            // again, so both keep the size chosen in Effect A.
            pagFile.replaceImage(0, PAGImage.FromBitmap(rendered))
            pagFile.replaceImage(1, PAGImage.FromBitmap(scaled))

            // Restarting at progress 0 shows the replaced images from the start of the animation.
            pagView.setProgress(0.0)
            pagView.play()

            processState.value = ProcessState.Done("处理完成：${option.label}")
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            android.util.Log.e("CoverDemo", "渲染失败", t)
            val msg = t.message.orEmpty().ifBlank { t.javaClass.simpleName }
            processState.value = ProcessState.Error("渲染失败：$msg")
            onToast("渲染失败：$msg")
        }
    }

    /* -------- UI -------- */
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { PageTitleText("封面制作（人像描边）") },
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
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // PAG 预览区（3:4 比例，居中适配）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFE0E0E0)),
                contentAlignment = Alignment.Center
            ) {
                // The factory runs once, when the view is created; update runs on later
                // recompositions and starts playback if a composition is loaded but stopped.
                AndroidView(
                    factory = pagViewFactory(pagViewRef, pagFileRef, pagSizeText),
                    modifier = Modifier.fillMaxSize(),
                    update = pagViewUpdate
                )

                // 处理进度浮层：放在 PAGView 之上，覆盖整个预览区
                if (processState.value is ProcessState.Processing) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0x99000000))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = (processState.value as ProcessState.Processing).message,
                                color = Color.White,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // The hint shows only until the first image has been cropped.
                if (croppedBitmap.value == null) {
                    Text(
                        text = "请选择图片或拍照\n图片将替换到 PAG 图层中",
                        modifier = Modifier.padding(24.dp),
                        color = Color(0x99000000),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            /* ===== 封面效果调试：仅 Demo / 调试用途 ===== */
            PersonEffectSwitchToggle()

            // 操作按钮行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both buttons are disabled while processState is Processing, so no new image can
                // be picked mid-pipeline; Done or Error enables them again.
                Button(
                    onClick = {
                        galleryLauncher.launch("image/*")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = processState.value !is ProcessState.Processing,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("选择图片", fontSize = 14.sp)
                }
                Button(
                    onClick = {
                        onRequestCameraPermission {
                            // The Uri is stored on the activity before launch because the
                            // TakePicture result reports only success; the camera writes the photo
                            // to this Uri.
                            val uri = onCreateCameraUri()
                            if (uri != null) {
                                onSetCameraUri(uri)
                                cameraLauncher.launch(uri)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = processState.value !is ProcessState.Processing,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("拍照", fontSize = 14.sp)
                }
            }

            // 效果选择器（处理中禁用）
            EffectSelector(
                options = effectOptions,
                selectedIndex = selectedEffectIndex.value,
                enabled = processState.value !is ProcessState.Processing,
                onSelected = onSetEffectIndex@{ selectedEffectIndex.value = it }
            )

            // 状态文本
            val stateText = when (val s = processState.value) {
                is ProcessState.Idle -> "请选择图片或拍照"
                is ProcessState.Processing -> s.message
                is ProcessState.Done -> s.message
                is ProcessState.Error -> s.message
            }
            // Neither when has an else branch, so a new ProcessState subtype fails to compile
            // until it gets both a text and a colour.
            val stateColor = when (processState.value) {
                is ProcessState.Idle -> Color(0xFF666666)
                is ProcessState.Processing -> Color(0xFF1976D2)
                is ProcessState.Done -> Color(0xFF4CAF50)
                is ProcessState.Error -> Color(0xFFF44336)
            }
            Text(
                text = stateText,
                modifier = Modifier.fillMaxWidth(),
                color = stateColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            // PAG View 显示区域大小（调试用）
            val sizeInfo = pagSizeText.value
            // The text stays empty until the layout listener fills it on the PAGView's first
            // layout pass.
            if (sizeInfo.isNotEmpty()) {
                Text(
                    text = sizeInfo,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 进度指示器（处理中显示）
            if (processState.value is ProcessState.Processing) {
                // The spinner is shown for the same Processing state as the overlay on the
                // preview.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    strokeWidth = 3.dp
                )
            }

            // 说明
            Text(
                text = "说明：选图/拍照后进行人像分割 → 应用所选描边效果 → 替换 PAG 图层（0层=带效果人像，1层=原图）。切换上方描边效果可即时重新渲染，不会重复请求分割接口。",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF999999),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * 封面效果调试开关：MMKV 持久化（key：`cover_person_effect_switch_enabled`，默认关闭）。
 *
 * **仅调试用。**
 */
@Composable
private fun PersonEffectSwitchToggle() {
    // The stored value is read only when this composable enters composition; later writes from
    // elsewhere appear only after it is recreated.
    val enabled = remember {
        mutableStateOf(MMKVUtils.getBoolean("cover_person_effect_switch_enabled", false))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFEFF2F8), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Step3 描边切换按钮",
                color = Color(0xFF1B243E),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "在「封面制作 3/3」页面的封面预览右上角显示一个切换按钮，可手动切换 PersonFront 中的描边效果。仅调试用。",
                color = Color(0xFF7A8499),
                fontSize = 11.sp
            )
        }
        // Each toggle updates the local state and writes the same key, so the choice persists;
        // nothing in this screen's pipeline reads it.
        Switch(
            checked = enabled.value,
            onCheckedChange = {
                enabled.value = it
                MMKVUtils.put("cover_person_effect_switch_enabled", it)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFF1976D2),
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color(0xFFB0B6C2)
            )
        )
    }
}

/** 描边效果选择器：每个效果一个 FilterChip，按行自动换行。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EffectSelector(
    options: List<EffectOption>,
    selectedIndex: Int,
    enabled: Boolean,
    onSelected: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = "描边效果",
            color = Color(0xFF666666),
            fontSize = 12.sp
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip's index is its position in options, which is what selectedIndex and Effect
            // B's effectOptions lookup rely on.
            options.forEachIndexed { index, option ->
                FilterChip(
                    selected = index == selectedIndex,
                    onClick = { if (enabled) onSelected(index) },
                    label = { Text(option.label) },
                    enabled = enabled,
                    shape = RoundedCornerShape(999.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color(0xFFF1F3F8),
                        labelColor = Color(0xFF1B243E),
                        selectedContainerColor = Color(0xFF1976D2),
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
    }
}
