/*
 * Downloads a URL into a local file on a background IO scope and reports the outcome on the main
 * thread. Each call launches its own coroutine, runs the HTTP work inside
 * NetworkPriorityCoordinator.runAsHighPriority, and catches failures into a Result. A failed
 * download deletes the destination file, and exactly one of the two callbacks then fires.
 */
package com.lorbezo.ai.util

import com.lorbezo.ai.util.upload.NetworkPriorityCoordinator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件下载通用工具类
 * 提供异步下载文件的功能
 */
object FileDownloadManager {

    // 下载任务使用独立的协程作用域，运行在 IO 调度器上
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 异步下载文件到指定位置
     * 
     * @param url 下载链接
     * @param destFile 目标文件对象
     * @param onSuccess 下载成功回调，返回最终文件路径
     * @param onFailure 下载失败回调
     */
    fun download(
        url: String,
        destFile: File,
        onSuccess: (String) -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        // The SupervisorJob keeps one failing download from cancelling others in this scope, and
        // launch returns to the caller at once.
        downloadScope.launch {
            // An empty URL is rejected before any directory is created or connection opened, and
            // the destination file is left untouched.
            if (url.isEmpty()) {
                LogUtil.w("FileDownloadUtil", "downloadToFile url is empty, dest=${destFile.absolutePath}")
                withContext(Dispatchers.Main) {
                    onFailure(IllegalArgumentException("url is empty"))
                }
                return@launch
            }

            // runCatching turns any exception thrown inside, including the IOException for a
            // non-2xx status, into a failed Result instead of ending the coroutine with an error.
            val result = runCatching {
                NetworkPriorityCoordinator.runAsHighPriority {
                    LogUtil.i("FileDownloadUtil", "start download url=$url dest=${destFile.absolutePath}")
                    // A false mkdirs result is only logged, so that failure shows up later when
                    // FileOutputStream tries to open the file.
                    destFile.parentFile?.let {
                        if (!it.exists()) {
                            val mkdirs = it.mkdirs()
                            LogUtil.i("FileDownloadUtil", "create parent dir ${it.absolutePath}, result=$mkdirs")
                        }
                    }

                    // Reading responseCode sends the GET and may wait up to the 10000 ms connect
                    // timeout, and each read then has its own 10000 ms limit.
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        connection.requestMethod = "GET"
                        val responseCode = connection.responseCode
                        LogUtil.i("FileDownloadUtil", "http responseCode=$responseCode for url=$url")
                        // Only 2xx codes pass, so a 404 throws here, skips the copy, and still
                        // reaches the finally disconnect.
                        if (responseCode !in 200..299) {
                            throw IOException("http response code=$responseCode")
                        }

                        // use closes both streams even if copyTo fails midway, and
                        // FileOutputStream truncates any existing content at destFile.
                        connection.inputStream.use { input ->
                            FileOutputStream(destFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        LogUtil.i("FileDownloadUtil", "download success dest=${destFile.absolutePath} size=${destFile.length()}")
                        // The absolute path is the block's value and becomes the success value
                        // passed to onSuccess.
                        destFile.absolutePath
                    } finally {
                        connection.disconnect()
                    }
                }
            }

            result.onFailure { e ->
                LogUtil.e("FileDownloadUtil", "download failed url=$url dest=${destFile.absolutePath}", e)
                // This removes a partly written file, and also a file that already existed at
                // destFile if the request fails before writing.
                destFile.delete()
            }

            // The callbacks run on the main dispatcher, so they may update UI state directly.
            withContext(Dispatchers.Main) {
                result
                    .onSuccess { onSuccess(it) }
                    .onFailure { onFailure(it) }
            }
        }
    }
}
