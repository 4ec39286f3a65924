package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 文件上传辅助：从 Uri 读取文件名、文件内容与本地路径，构造 multipart 请求体。
 */
object FileUploadUtils {

    /**
     * 文件显示名；读不到时取 Uri 最后一段，再不行用时间戳命名。
     */
    fun getFileName(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) {
                        cursor.getString(index)?.takeIf { it.isNotBlank() }?.let { return it }
                    }
                }
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "file_${System.currentTimeMillis()}"
    }

    fun createTextRequestBody(text: String): RequestBody {
        return text.toRequestBody("text/plain".toMediaTypeOrNull())
    }

    /**
     * 读取 Uri 的全部内容作为文件部分，类型取 ContentResolver 给出的 MIME，未知时为二进制流。
     */
    fun createFilePart(partName: String, context: Context, uri: Uri): MultipartBody.Part {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取文件: $uri")
        val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(partName, getFileName(context, uri), body)
    }

    /**
     * Uri 对应的本地文件路径。file Uri 直接取路径；content Uri 先查媒体库的 _data 列，
     * 不可读时把内容复制到缓存目录再返回副本路径；失败返回 null。
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        val dataPath = runCatching {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull()
        if (!dataPath.isNullOrEmpty() && File(dataPath).canRead()) {
            return dataPath
        }
        return runCatching {
            val dir = File(context.cacheDir, "upload_files").apply { mkdirs() }
            val target = File(dir, "${System.currentTimeMillis()}_${getFileName(context, uri)}")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            } ?: return null
            target.absolutePath
        }.getOrNull()
    }
}
