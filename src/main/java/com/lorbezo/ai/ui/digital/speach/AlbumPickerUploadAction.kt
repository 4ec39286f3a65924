/*
 * Checks a picked album image, crops and compresses it on the IO dispatcher, then passes it to the
 * view model for upload. The size check and the crop show a toast and return early if they fail. A
 * failed compression is the only step that does not stop the flow: it falls back to the cropped
 * file.
 */
package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.util.ImageCompressManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AlbumPickerUploadAction(
    private val context: Context,
    private val viewModel: DigitalHumanViewModel,
    private val filePath: String,
    private val shouldShowAgreementAfterUpload: MutableState<Boolean>,
    private val hasUploadStartedForAgreement: MutableState<Boolean>,
) {
    suspend fun run() {
        // A null size result becomes 0 to 0, so a file whose size cannot be read fails the
        // minimum-size check below.
        val (originalWidth, originalHeight) = withContext(Dispatchers.IO) {
            ImageCompressManager.getImageSize(filePath)
        } ?: (0 to 0)
        val minWidth = 720
        val minHeight = 1280
        // Failing either limit rejects the image, for example 1080x1200 fails on height alone.
        if (originalWidth < minWidth || originalHeight < minHeight) {
            Toast.makeText(context, "上传图片最小尺寸为 720*1280", Toast.LENGTH_SHORT).show()
            return
        }
        // Center-crop to a 9:16 portrait frame before compressing
        val processedPath = withContext(Dispatchers.IO) {
            ImageCompressManager.centerCropByAspectRatioToFile(
                context,
                filePath,
                aspectWidth = 9,
                aspectHeight = 16
            )?.absolutePath
        }
        if (processedPath.isNullOrEmpty()) {
            Toast.makeText(context, "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        val compressed = withContext(Dispatchers.IO) {
            ImageCompressManager.compressShortSideToFile(context, processedPath)?.absolutePath
        } ?: processedPath
        // Both agreement flags are set before uploadImage is called, marking the upload as pending
        // but not yet started.
        shouldShowAgreementAfterUpload.value = true
        hasUploadStartedForAgreement.value = false
        viewModel.uploadImage(compressed)
    }
}
