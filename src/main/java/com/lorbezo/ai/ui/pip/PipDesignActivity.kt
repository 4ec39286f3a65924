package com.lorbezo.ai.ui.pip

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorbezo.ai.ui.compose.LoadingDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * These strings must match the routes passed to navigate calls exactly, or navigation fails.
 */
private const val ROUTE_TEMPLATE = "pip_template"
private const val ROUTE_CROP_IMAGE = "pip_crop_image"
private const val ROUTE_CROP_VIDEO = "pip_crop_video"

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
    // Held above the NavHost so the cropped path outlives any single destination's composition.
    val croppedImagePath = remember { mutableStateOf<String?>(null) }
    val isVideoLoading = remember { mutableStateOf(false) }

    // Both a missing URI and a non-OK result code end here without side effects, so cancelling the
    // picker leaves the template page unchanged.
    val pickMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // getType can return null for an unknown URI; orEmpty keeps mimeType non-null for
        // handlePickedMedia.
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // Runs in the composition scope, so the copy work is cancelled if this nav host leaves
        // composition.
        scope.launch {
            handlePickedMedia(
                mimeType = mimeType,
                model = model,
                navController = navController,
                isVideoLoading = isVideoLoading,
                onCopyImageToFile = onCopyImageToFile,
                uri = uri,
                onCopyVideoToFile = onCopyVideoToFile
            )
        }
    }

    // Visibility follows isVideoLoading, which handlePickedMedia receives.
    LoadingDialog(isVisible = isVideoLoading.value, message = "视频加载中")
    NavHost(navController = navController, startDestination = ROUTE_TEMPLATE, modifier = modifier) {
        composable(ROUTE_TEMPLATE) {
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

/**
 * Returns null on any failure (directory creation, stream open or compress) instead of throwing.
 */
internal fun saveBitmapToCache(context: Context, bitmap: Bitmap): String? {
    return runCatching {
        val dir = File(context.cacheDir, "pip_crop").apply { mkdirs() }
        // Names are unique only per millisecond; two saves in the same millisecond write the same
        // file.
        val file = File(dir, "pip_image_${System.currentTimeMillis()}.png")
        // PNG is lossless, so Bitmap.compress ignores the quality value 95 here.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 95, it) }
        file.absolutePath
    }.getOrNull()
}
