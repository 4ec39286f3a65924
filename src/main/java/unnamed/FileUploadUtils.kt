/*
 * Builds OkHttp multipart parts from Uris read through the ContentResolver, and resolves a Uri to
 * a readable file path. createFilePart and getRealPathFromUri both rely on getFileName, which
 * prefers the provider's display name.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 文件上传辅助：把 Uri 指向的内容做成 multipart 的文本段和文件段。
 */
object FileUploadUtils {

    fun createTextRequestBody(text: String): RequestBody =
        text.toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * 取 Uri 的显示名；查不到时用路径最后一段。
     */
    fun getFileName(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    // Returning from inside use still closes the cursor; an empty or missing name
                    // falls through to the path.
                    cursor.getString(index)?.takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        }
        // lastPathSegment is decoded, so a segment such as primary%3ADownload%2Fa.jpg becomes
        // primary:Download/a.jpg, and the part after the last slash, a.jpg, is used.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: "file"
    }

    /**
     * 读取 Uri 的全部内容作为文件段，类型取自 ContentResolver（未知时为 application/octet-stream）。
     */
    fun createFilePart(partName: String, context: Context, uri: Uri): MultipartBody.Part {
        // 调用方也会传 Uri.parse(本地路径)，没有 scheme 时按文件读取
        val source = if (uri.scheme == null && !uri.path.isNullOrEmpty()) Uri.fromFile(File(uri.path!!)) else uri
        // The whole content is read into memory. A null stream becomes IllegalArgumentException,
        // while exceptions thrown by openInputStream itself propagate.
        val bytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("无法读取文件: $uri")
        // When the resolver gives no type, the extension decides; for example, a.jpg gives
        // image/jpeg.
        val type = context.contentResolver.getType(source)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(source.toString()))
        val mediaType = (type ?: "application/octet-stream").toMediaTypeOrNull()
        return MultipartBody.Part.createFormData(partName, getFileName(context, uri), bytes.toRequestBody(mediaType))
    }

    /**
     * 取 Uri 对应的本地文件路径：file 直接返回；content 先查媒体库的 DATA 列，
     * 查不到或不可读时复制到缓存目录并返回副本路径。
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        // A provider may lack the DATA column or reject the query, so any failure here just means
        // no path.
        val dataPath = runCatching {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        }.getOrNull()
        if (!dataPath.isNullOrEmpty() && File(dataPath).canRead()) return dataPath
        return runCatching {
            // The copy, for example upload_<millis>_a.jpg, stays in the cache directory; nothing
            // here deletes it.
            val target = File(context.cacheDir, "upload_${System.currentTimeMillis()}_${getFileName(context, uri)}")
            // If the stream can't be opened, the return below makes getRealPathFromUri return
            // null; failures during the copy also give null through runCatching.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            target.absolutePath
        }.getOrNull()
    }
}
