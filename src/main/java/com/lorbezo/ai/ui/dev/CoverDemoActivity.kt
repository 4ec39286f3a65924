package com.lorbezo.ai.ui.dev

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import java.io.File

class CoverDemoActivity : BaseAppCompatActivity() {

    companion object {
        private const val TAG = "CoverDemoActivity"
    }

    private var cameraImageUri: Uri? = null

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                CoverDemoScreen(
                    onBack = { finish() },
                    createCameraUri = { createCameraUri() },
                    decodeBitmap = { uri -> decodeBitmapFromUri(uri) },
                    cameraImageUri = { cameraImageUri },
                    onCameraImageUriChange = { uri -> cameraImageUri = uri },
                    onRequestCameraPermission = { onGranted -> requestCameraPermission(onGranted) },
                    onToast = { msg -> toast(msg) }
                )
            }
        }
    }

    private fun createCameraUri(): Uri {
        // The timestamp gives each capture its own file, so an earlier photo is not overwritten.
        val imageFile = File(filesDir, "camera_cover_demo_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(
            this,
            "com.lorbezo.ai.fileprovider",
            imageFile
        )
    }

    private fun requestCameraPermission(onGranted: () -> Unit) {
        // If permission is already granted, run onGranted at once without showing the request
        // flow.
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
                    // Any denial blocks the capture, even when other permissions were granted.
                    if (deniedList.isNotEmpty()) {
                        toast("需要相机权限才能拍照")
                        return
                    }
                    onGranted()
                }
            })
    }

    private fun decodeBitmapFromUri(uri: Uri): Bitmap? {
        // Any IO or decode exception is logged and turned into null.
        return runCatching {
            // A missing stream or an undecodable image returns null from the whole function. The
            // stream is spent by decoding, so EXIF is read from a second one.
            val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return null

            // A missing stream or tag means no rotation.
            val orientation = contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL

            // Mirrored and transposed orientations fall to 0 and are left as decoded.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees == 0f) return bitmap

            val matrix = Matrix().apply { postRotate(degrees) }
            // Returns a rotated copy, so a 4000x3000 bitmap at 90 degrees becomes 3000x4000.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.onFailure { throwable ->
            Log.e(TAG, "decodeBitmapFromUri 失败: ${throwable.message}", throwable)
        }.getOrNull()
    }
}
