package com.lorbezo.ai.util.gallery

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.permission.CustomPermissionDialog
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频保存到系统相册（MediaStore）。同一用户、同一业务 key 的同一文件只保存一次，
 * 保存记录存于 GallerySaveDatabase；源文件变了（路径、大小或修改时间）就重新保存。
 */
object VideoGalleryManager {
    private const val TAG = "VideoGalleryManager"
    private const val MIME_TYPE = "video/mp4"
    private const val ALBUM_DIR = "Newdo"
    private const val BUFFER_SIZE = 256 * 1024

    suspend fun saveVideo(
        context: Context,
        sourcePath: String,
        businessKey: String,
        userId: Int,
        onProgress: ((copied: Long, total: Long) -> Unit)? = null
    ): GallerySaveResult = withContext(Dispatchers.IO) {
        val source = File(sourcePath)
        if (sourcePath.isBlank() || !source.isFile) {
            return@withContext GallerySaveResult.Failure("视频文件不存在")
        }
        // Android 10 起写入 MediaStore 无需存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            return@withContext GallerySaveResult.PermissionRequired
        }
        val dao = GallerySaveDatabase.getInstance(context).recordDao()
        val key = "$userId:$businessKey"
        val total = source.length()
        val lastModified = source.lastModified()
        val saved = dao.get(key)
        if (saved != null) {
            val uri = Uri.parse(saved.contentUri)
            if (saved.sourcePath == sourcePath && saved.fileSize == total && saved.fileLastModified == lastModified && exists(context, uri)) {
                onProgress?.invoke(total, total)
                return@withContext GallerySaveResult.Success(uri, alreadySaved = true)
            }
            dao.delete(key)
        }
        val albumRoot = Environment.getExternalStorageDirectory()
        if (albumRoot.exists() && albumRoot.usableSpace in 0 until total) {
            return@withContext GallerySaveResult.InsufficientStorage
        }
        val displayName = "VID_${userId}_${System.currentTimeMillis()}.mp4"
        val uri = try {
            insertVideo(context, source, displayName, onProgress)
        } catch (e: IOException) {
            LogUtil.e(TAG, "保存到相册失败: ${e.message}")
            return@withContext if (e.message?.contains("ENOSPC") == true || e.message?.contains("No space", true) == true) {
                GallerySaveResult.InsufficientStorage
            } else {
                GallerySaveResult.Failure(e.message ?: "保存失败")
            }
        } catch (e: SecurityException) {
            return@withContext GallerySaveResult.PermissionRequired
        }
        dao.insert(
            GallerySaveRecord(
                deduplicationKey = key,
                userId = userId,
                sourcePath = sourcePath,
                fileSize = total,
                fileLastModified = lastModified,
                contentUri = uri.toString(),
                displayName = displayName,
                createdAt = System.currentTimeMillis()
            )
        )
        GallerySaveResult.Success(uri, alreadySaved = false)
    }

    /**
     * 写入失败时删掉已建的媒体记录，不留下残缺的视频
     */
    private fun insertVideo(
        context: Context,
        source: File,
        displayName: String,
        onProgress: ((copied: Long, total: Long) -> Unit)?
    ): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + ALBUM_DIR)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("创建媒体记录失败")
        try {
            val total = source.length()
            val output = resolver.openOutputStream(uri) ?: throw IOException("无法写入相册")
            output.use { out ->
                FileInputStream(source).use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copied += read
                        onProgress?.invoke(copied, total)
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return uri
    }

    private fun exists(context: Context, uri: Uri): Boolean = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
    } catch (e: Exception) {
        false
    }

    /**
     * 存储权限被拒绝时引导用户去系统设置开启
     */
    fun showPermissionSettingsDialog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        CustomPermissionDialog.Builder(activity)
            .setTitle("权限申请")
            .setContent("保存视频到相册需要存储权限，请在系统设置中开启")
            .setConfirmButton("去开启") { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .show()
    }
}
