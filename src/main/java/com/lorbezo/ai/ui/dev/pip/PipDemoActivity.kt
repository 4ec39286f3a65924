/*
 * Hosts the picture-in-picture demo Compose screen and hands it the platform work it cannot do
 * itself: copying a content URI into a local cache file, saving a finished video to the gallery,
 * and showing toasts. The screen gets a file path back from the copy and treats a null as failure.
 */
package com.lorbezo.ai.ui.dev.pip

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.lorbezo.ai.base.BaseAppCompatActivity
import com.lorbezo.ai.util.MediaStoreHelper
import java.io.File
import java.io.FileOutputStream

/**
 * 画中画功能 Demo 页面。
 */
class PipDemoActivity : BaseAppCompatActivity() {

    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                PipDemoScreen(
                    onBack = { finish() },
                    copyUriToCache = { uri -> copyUriToCacheFile(uri) },
                    saveToGallery = { file -> MediaStoreHelper.saveVideoToGallery(this, file, "video/mp4", false) != null },
                    toast = { msg -> toast(msg) }
                )
            }
        }
    }

    /**
     * 将 URI 内容流式复制到应用私有 cache 目录，返回文件路径。
     * 失败返回 null。
     */
    private fun copyUriToCacheFile(uri: Uri): String? {
        // Any exception from opening, reading or writing is caught, so every failure reaches the
        // screen as null.
        return runCatching {
            // The millisecond timestamp gives each call a new file name, so one copy does not
            // overwrite an earlier one.
            val outFile = File(cacheDir, "pip_input_${System.currentTimeMillis()}.mp4")
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outFile).use { output -> input.copyTo(output) }
            }
            // A stream that could not be opened or held no bytes leaves the file missing or empty,
            // so it also returns null.
            if (outFile.exists() && outFile.length() > 0) outFile.absolutePath else null
        }.getOrNull()
    }
}
