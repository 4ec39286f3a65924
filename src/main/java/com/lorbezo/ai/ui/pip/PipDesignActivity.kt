/*
 * Hosts a three-step picture-in-picture editor: pick a template, pick an image or a video, then
 * crop it, with every step drawing on one shared view model. The activity does the file work:
 * copying picked media into cache, downscaled image decoding and FFmpeg video re-encoding. It
 * passes these down as lambdas to a Compose navigation graph of three routes. Picked media goes to
 * handlePickedMedia, which gets the MIME type, the nav controller and a loading flag. Each crop
 * page ends by calling onComplete, which packs template, path, video flag and trim window into the
 * result intent and finishes.
 */
package com.lorbezo.ai.ui.pip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.compose.LoadingDialog
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.ai.util.VideoUtil
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route names, used only inside this file's NavHost.
 */
private const val ROUTE_TEMPLATE = "pip_template"
private const val ROUTE_CROP_IMAGE = "pip_crop_image"
private const val ROUTE_CROP_VIDEO = "pip_crop_video"

/**
 * 画中画设计页：选模板 → 选图片或视频 → 裁剪。完成后以 RESULT_OK 返回模板、素材路径、
 * 是否视频及素材区间（毫秒）；取消时不设结果。
 */
class PipDesignActivity : BaseComposeActivity() {

    /**
     * Scoped to the activity by viewModels(), so all three routes get this same instance through
     * the model parameter.
     */
    private val sharedViewModel: PipDesignSharedViewModel by viewModels()

    override fun setComposeContent() {
        // Runs before content is set so screens see the duration on first composition; a missing
        // extra gives 0.
        sharedViewModel.updateSubtitleDurationMs(intent.getLongExtra(EXTRA_SUBTITLE_DURATION_MS, 0L))
        setComposeContent {
            PipDesignApp(
                statusBarPadding = getStatusBarPadding(),
                model = sharedViewModel,
                onComplete = { template, path, isVideo, startMs, endMs ->
                    setResult(RESULT_OK, Intent().apply {
                        // The path may be null. Images always send 0 for both trim values.
                        putExtra(EXTRA_TEMPLATE, template)
                        putExtra(EXTRA_MEDIA_PATH, path)
                        putExtra(EXTRA_IS_VIDEO, isVideo)
                        putExtra(EXTRA_TRIM_START_MS, startMs)
                        putExtra(EXTRA_TRIM_END_MS, endMs)
                    })
                    finish()
                },
                onCancel = { finish() },
                onCopyImageToFile = { uri -> copyImageToFile(uri) },
                onCopyVideoToFile = { uri -> copyVideoToFile(uri) },
                onBakeVideoCrop = { result -> bakeVideoCrop(result) }
            )
        }
    }

    /**
     * 复制到缓存后按长边不超过 [MAX_IMAGE_EDGE] 采样解码；失败返回 null。
     */
    private fun copyImageToFile(uri: Uri): Bitmap? {
        // Decoding works on the cached copy, which is read twice: bounds first, then pixels.
        val file = copyUriToCache(uri, "pip_image", "jpg") ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A bounds-only decode that yields no size means the file is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // Doubles the sample size while another halving still leaves the long edge at 2048 or
        // more. Example: 5000 px gives 2 (2500 px), 4096 px gives 2 (2048 px), 3000 px stays at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_EDGE) sampleSize *= 2
        // Can still return null if the full decode fails.
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private fun copyVideoToFile(uri: Uri): String? = copyUriToCache(uri, "pip_video", "mp4")?.absolutePath

    private fun copyUriToCache(uri: Uri, prefix: String, defaultExt: String): File? {
        return runCatching {
            // Takes the extension from the resolver's MIME type and falls back to defaultExt when
            // the type is unknown or unmapped.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: defaultExt
            val dir = File(cacheDir, "pip_media").apply { mkdirs() }
            // Names are made unique only by the current millisecond.
            val file = File(dir, "${prefix}_${System.currentTimeMillis()}.$ext")
            // A null input stream makes the whole function return null; the inline lambdas let the
            // return leave copyUriToCache directly.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            } ?: return null
            // An empty copy is treated as a failure. Any exception above also ends in null through
            // getOrNull.
            file.takeIf { it.length() > 0 }
        }.getOrNull()
    }

    /**
     * 按裁剪框和截取窗口用 FFmpeg 重新编码出成品；优先 H.264，失败回退 mpeg4，都失败返回 null。
     */
    private fun bakeVideoCrop(result: PipVideoCropResult): VideoBakeOutput? {
        // Without a readable display size nothing can be mapped, so baking is abandoned.
        val (sourceWidth, sourceHeight) = VideoUtil.getVideoDisplaySize(result.videoPath) ?: return null
        // The result is read as [x, y, width, height] in source pixels, from the on-screen
        // container, target ratio, scale and offsets.
        val crop = computeVideoSourceCropRectPx(
            sourceWidth, sourceHeight, result.containerSize, result.targetRatio,
            result.scale, result.offsetX, result.offsetY
        )
        // Keeps -t positive: start 2000 and end 2000 give 1 ms.
        val durationMs = (result.trimEndMs - result.trimStartMs).coerceAtLeast(1L)
        val output = File(File(cacheDir, "pip_media").apply { mkdirs() }, "pip_bake_${System.currentTimeMillis()}.mp4")
        // crop=w:h:x:y；映射失败时只截取不裁剪
        val filter = crop?.let { "-vf \"crop=${it[2]}:${it[3]}:${it[0]}:${it[1]}\" " } ?: ""
        // Locale.US forces a dot as the decimal separator. Start 1500 ms with duration 3250 ms
        // gives "-ss 1.500 -t 3.250". Placed before -i, it seeks the input.
        val range = String.format(Locale.US, "-ss %.3f -t %.3f", result.trimStartMs / 1000.0, durationMs / 1000.0)
        // Tries the hardware H.264 encoder at 4 Mbit/s first, then software mpeg4 at quality 4.
        for (videoCodec in listOf("-c:v h264_mediacodec -b:v 4M", "-c:v mpeg4 -q:v 4")) {
            // Removes any partial file left by the previous attempt, so the length check below
            // only sees this run's output.
            runCatching { output.delete() }
            // Paths are quoted for spaces. The filter string ends with its own space, so an empty
            // filter still joins cleanly.
            val command = "-y $range -i \"${result.videoPath}\" $filter$videoCodec -pix_fmt yuv420p " +
                "-c:a aac -b:a 128k -movflags +faststart \"${output.absolutePath}\""
            val session = FFmpegKit.execute(command)
            // Needs both a success code and a non-empty file before the output counts.
            if (ReturnCode.isSuccess(session.returnCode) && output.length() > 0) {
                // Falls back to the requested window when the output's duration cannot be read.
                return VideoBakeOutput(output.absolutePath, VideoUtil.getVideoDuration(output.absolutePath) ?: durationMs)
            }
        }
        // Both encoders failed; drops whatever is left before reporting null.
        runCatching { output.delete() }
        return null
    }

    companion object {
        /**
         * Input extra read in setComposeContent; the five below are result keys read by the
         * caller.
         */
        const val EXTRA_SUBTITLE_DURATION_MS = "extra_subtitle_duration_ms"
        const val EXTRA_TEMPLATE = "extra_pip_template"
        const val EXTRA_MEDIA_PATH = "extra_pip_media_path"
        const val EXTRA_IS_VIDEO = "extra_pip_is_video"
        const val EXTRA_TRIM_START_MS = "extra_pip_trim_start_ms"
        const val EXTRA_TRIM_END_MS = "extra_pip_trim_end_ms"
        /**
         * Long-edge threshold in pixels used by the sampling loop in copyImageToFile.
         */
        private const val MAX_IMAGE_EDGE = 2048
    }
}

/**
 * Wraps the navigation host in a white box pushed below the status bar.
 */
@Composable
private fun PipDesignApp(
    statusBarPadding: Dp,
    model: PipDesignSharedViewModel,
    onComplete: (PipTemplate, String?, Boolean, Long, Long) -> Unit,
    onCancel: () -> Unit,
    onCopyImageToFile: (Uri) -> Bitmap?,
    onCopyVideoToFile: (Uri) -> String?,
    onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?
) {
    Box(modifier = Modifier.fillMaxWidth().background(Color.White).padding(top = statusBarPadding), contentAlignment = Alignment.TopStart) {
        PipDesignNavHost(
            modifier = Modifier.fillMaxSize(), model = model, onComplete = onComplete, onCancel = onCancel,
            onCopyImageToFile = onCopyImageToFile, onCopyVideoToFile = onCopyVideoToFile, onBakeVideoCrop = onBakeVideoCrop
        )
    }
}

@Composable
private fun PipDesignNavHost(
    modifier: Modifier = Modifier,
    model: PipDesignSharedViewModel,
    onComplete: (PipTemplate, String?, Boolean, Long, Long) -> Unit,
    onCancel: () -> Unit,
    onCopyImageToFile: (Uri) -> Bitmap?,
    onCopyVideoToFile: (Uri) -> String?,
    onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Holds the last saved crop path, set even when the save failed.
    val croppedImagePath = remember { mutableStateOf<String?>(null) }
    // Drives the loading dialog and is handed to handlePickedMedia so it can show progress while a
    // video is imported.
    val isVideoLoading = remember { mutableStateOf(false) }

    // The URI is checked before the result code; a cancelled pick or one without data does
    // nothing.
    val pickMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // An unknown MIME type becomes an empty string rather than null.
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // The import runs in the composition's coroutine scope, so leaving the composition cancels
        // it.
        scope.launch {
            handlePickedMedia(
                type = mimeType,
                sharedViewModel = model,
                navController = navController,
                isImportingVideo = isVideoLoading,
                onCopyImageToFile = onCopyImageToFile,
                uri = uri,
                onCopyVideoToFile = onCopyVideoToFile
            )
        }
    }

    // Drawn before the NavHost so it overlays whichever route is showing.
    LoadingDialog(visible = isVideoLoading.value, title = "视频加载中")
    // The flow always opens on template selection; the crop routes are reached only by navigation.
    NavHost(navController = navController, startDestination = ROUTE_TEMPLATE, modifier = modifier) {
        composable(ROUTE_TEMPLATE) {
            // The back action here leaves the activity through onCancel instead of popping a
            // route.
            PipTemplatePage(model = model, onCancel = { onCancel() }, pickMediaLauncher = pickMediaLauncher)
        }
        composable(ROUTE_CROP_IMAGE) {
            PipCropImagePage(
                model = model, navController = navController, scope = scope,
                croppedImagePath = croppedImagePath, onComplete = onComplete, context = context
            )
        }
        composable(ROUTE_CROP_VIDEO) {
            PipCropVideoPage(
                model = model, navController = navController, scope = scope,
                context = context, onComplete = onComplete, onBakeVideoCrop = onBakeVideoCrop
            )
        }
    }
}

@Composable
private fun PipTemplatePage(
    model: PipDesignSharedViewModel,
    onCancel: () -> Unit,
    pickMediaLauncher: ActivityResultLauncher<Intent>
) {
    PipStepTemplateScreen(
        sharedViewModel = model,
        onBackClick = onCancel,
        onPickMedia = {
            // 图片和视频都可选，选完由 handlePickedMedia 按 MIME 分流
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // A wildcard type plus EXTRA_MIME_TYPES lets a single picker offer both images and
                // videos.
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            }
            pickMediaLauncher.launch(intent)
        }
    )
}

@Composable
private fun PipCropImagePage(
    model: PipDesignSharedViewModel,
    navController: NavHostController,
    scope: CoroutineScope,
    croppedImagePath: MutableState<String?>,
    onComplete: (PipTemplate, String?, Boolean, Long, Long) -> Unit,
    context: Context
) {
    // Back returns to the previous route without finishing the activity.
    PipImageCropScreen(
        sharedViewModel = model,
        onBackClick = { navController.popBackStack() },
        onCropped = { bitmap ->
            scope.launch {
                // Writing the PNG happens on the IO dispatcher; the lines after it resume in the
                // launching scope.
                val path = withContext(Dispatchers.IO) { saveBitmapToCache(context, bitmap) }
                croppedImagePath.value = path
                // With no template selected, the flow stops quietly after the path has already
                // been stored.
                val template = model.selectedTemplate.value ?: return@launch
                if (path == null) {
                    ToastUtil.showShortMessage(context, "图片保存失败")
                    return@launch
                }
                // 图片没有媒体区间
                onComplete(template, path, false, 0L, 0L)
            }
        }
    )
}

@Composable
private fun PipCropVideoPage(
    model: PipDesignSharedViewModel,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    onComplete: (PipTemplate, String?, Boolean, Long, Long) -> Unit,
    onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?
) {
    // Back handling and confirmation come from PipVideoCropBackHandler and PipVideoCropConfirm;
    // the confirm side gets the baking lambda and onComplete.
    PipVideoCropScreen(
        sharedViewModel = model,
        onBackClick = PipVideoCropBackHandler(navController),
        onCropped = PipVideoCropConfirm(model, scope, context, onComplete, onBakeVideoCrop)
    )
}

/**
 * Writes the bitmap as a lossless PNG, so the quality value 95 has no effect, and returns its
 * absolute path. Any exception yields null.
 */
internal fun saveBitmapToCache(context: Context, bitmap: Bitmap): String? {
    return runCatching {
        val dir = File(context.cacheDir, "pip_crop").apply { mkdirs() }
        // File names are unique only per millisecond, like the other cache files.
        val file = File(dir, "pip_image_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 95, it) }
        file.absolutePath
    }.getOrNull()
}
