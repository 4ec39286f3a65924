/*
 * Copies a local video file into the shared video collection through MediaStore and returns the
 * new content Uri, or null on failure. saveVideoToGallery checks that the file exists, then
 * chooses a path by API level. On Android 10 and above it inserts a pending row, copies the bytes,
 * then clears the pending flag. Below Android 10 it needs the write-storage permission, inserts a
 * row, copies the bytes and broadcasts a media-scan request. Both paths copy through
 * writeOrDelete, which removes the row if the copy fails.
 */
package com.lorbezo.ai.util

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

object MediaStoreHelper {
    /**
     * Checked only on the path below Android 10; the request uses REQUEST_CODE_PERMISSION, so the
     * Activity's permission-result callback receives 1001.
     */
    private const val WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE"
    private const val REQUEST_CODE_PERMISSION = 1001

    /**
     * 保存视频到相册
     * @param context 上下文
     * @param videoFile 视频文件
     * @param mimeType 视频MIME类型，如 "video/mp4"
     * @param showToast 是否显示提示信息
     * @param successMessage 成功提示信息
     * @return 保存成功的URI，失败返回null
     */
    fun saveVideoToGallery(
        context: Context,
        videoFile: File,
        mimeType: String,
        showToast: Boolean = true,
        successMessage: String = "视频已保存至相册"
    ): Uri? {
        // A missing file always shows this toast, even when showToast is false, and nothing is
        // inserted.
        if (!videoFile.exists()) {
            ToastUtil.showShortMessage(context, "视频文件不存在")
            return null
        }
        
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // Android 10及以上使用MediaStore API
                saveVideoForAndroid10AndAbove(
                    context, videoFile, mimeType, showToast, successMessage
                )
            }
            else -> {
                // Android 9及以下使用传统方式
                if (hasStoragePermission(context)) {
                    saveVideoForAndroid9AndBelow(
                        context, videoFile, mimeType, showToast, successMessage
                    )
                } else {
                    // The save is not retried after the user answers; the caller has to call again
                    // once permission is granted.
                    requestStoragePermission(context)
                    ToastUtil.showShortMessage(context, "需要存储权限")
                    null
                }
            }
        }
    }
    
    /**
     * 检查存储权限
     */
    fun hasStoragePermission(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(
            context, WRITE_STORAGE_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 请求存储权限
     */
    fun requestStoragePermission(context: Context) {
        // Only an Activity can show the permission dialog; for any other Context nothing is
        // requested.
        if (context is Activity) {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(WRITE_STORAGE_PERMISSION),
                REQUEST_CODE_PERMISSION
            )
        }
    }
    
    private fun saveVideoForAndroid10AndAbove(
        context: Context,
        videoFile: File,
        mimeType: String,
        showToast: Boolean,
        successMessage: String
    ): Uri? {
        return try {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // The file is placed under Movies/YourApp and keeps the source file's name as
                // DISPLAY_NAME.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/YourApp")
                // Setting IS_PENDING to 1 hides the row from other apps while the copy runs; it is
                // cleared only after the write returns.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val itemUri = resolver.insert(collection, values)
            
            // The return inside let exits the whole function, so the throw below runs only when
            // insert returned null.
            itemUri?.let { uri ->
                writeOrDelete(resolver, uri) { outputStream ->
                    FileInputStream(videoFile).use { inputStream -> inputStream.copyTo(outputStream) }
                }
                
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                // Because values was cleared first, this update changes only IS_PENDING, which
                // publishes the finished file.
                resolver.update(uri, values, null, null)
                if (showToast) ToastUtil.showShortMessage(context, successMessage)
                return uri
            }
            
            throw IOException("创建媒体记录失败")
        } catch (e: Exception) {
            // This catches failures from insert, from the copy (after writeOrDelete has deleted
            // the row) and from the update, and the method returns null.
            if (showToast) ToastUtil.showShortMessage(context, "保存失败: ${e.message}")
            null
        }
    }
    
    private fun saveVideoForAndroid9AndBelow(
        context: Context,
        videoFile: File,
        mimeType: String,
        showToast: Boolean,
        successMessage: String
    ): Uri? {
        return try {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }

            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

            uri?.let {
                writeOrDelete(resolver, it) { outputStream ->
                    FileInputStream(videoFile).use { inputStream -> inputStream.copyTo(outputStream) }
                }

                // 通知媒体扫描
                context.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, it)
                )

                if (showToast) ToastUtil.showShortMessage(context, successMessage)
                return it
            }

            throw IOException("创建媒体记录失败")
        } catch (e: Exception) {
            if (showToast) ToastUtil.showShortMessage(context, "保存失败: ${e.message}")
            null
        }
    }

    /**
     * Writes a new MediaStore row's content through [write]. If the write fails the row is
     * deleted, so no empty entry is left in the gallery, and the error is rethrown.
     */
    internal fun writeOrDelete(resolver: ContentResolver, uri: Uri, write: (OutputStream) -> Unit) {
        try {
            resolver.openOutputStream(uri)?.use(write)
        } catch (e: Exception) {
            // Deleting the row before rethrowing means no half-written entry stays in the
            // collection; the caller's catch then reports the original exception.
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
