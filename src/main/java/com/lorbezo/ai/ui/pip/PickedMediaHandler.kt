/*
 * Routes a picked media Uri by MIME type. Images are loaded off the main thread and videos are
 * copied to a file. The result is stored in the shared view model, and then the matching crop
 * route is opened. Each branch clears the other slot, so only the bitmap or the video path is set.
 */
package com.lorbezo.ai.ui.pip

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun handlePickedMedia(
    type: String,
    sharedViewModel: PipDesignSharedViewModel,
    navController: NavHostController,
    isImportingVideo: MutableState<Boolean>,
    onCopyImageToFile: (Uri) -> Bitmap?,
    uri: Uri,
    onCopyVideoToFile: (Uri) -> String?,
) {
    // A type that matches neither prefix falls through, and nothing happens.
    when {
        type.startsWith("image/") -> {
            val bitmap = loadBitmapFromUri(
                uri = uri,
                onCopyImageToFile = onCopyImageToFile,
            )
            if (bitmap != null) {
                sharedViewModel.updateAlbumBitmap(bitmap)
                sharedViewModel.updateAlbumVideoPath(null)
                navController.navigate("pip_crop_image")
            }
        }
        type.startsWith("video/") -> {
            isImportingVideo.value = true
            val filePath = try {
                copyVideoPath(
                    uri = uri,
                    onCopyVideoToFile = onCopyVideoToFile,
                )
            } finally {
                isImportingVideo.value = false
            }
            // A null or empty path leaves the view model unchanged and skips navigation.
            if (!filePath.isNullOrEmpty()) {
                sharedViewModel.updateAlbumVideoPath(filePath)
                sharedViewModel.updateAlbumBitmap(null)
                sharedViewModel.loadVideoFrames(filePath)
                navController.navigate("pip_crop_video")
            }
        }
    }
}
