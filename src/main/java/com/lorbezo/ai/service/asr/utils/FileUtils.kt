/*
 * Resolves a cached "speech" directory under the app's external files directory and writes byte
 * arrays to files, reporting failure as an empty path or null instead of throwing.
 */
package com.lorbezo.ai.service.asr.utils

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File

object FileUtils {

    private const val TAG = "FilePathUtils"

    /**
     * Set only after a successful resolve; failures are not cached, so later calls retry.
     */
    private var mDebugPath: String? = null

    fun getDebugPath(context: Context): String {
        mDebugPath?.let {
            return it
        }

        val state = Environment.getExternalStorageState()
        // When external storage is not mounted the result is an empty string, so callers building
        // paths from it must check for that.
        return if (Environment.MEDIA_MOUNTED == state) {
            AiLogUtils.d(TAG, "External storage can be read and write.")
            val debugDir = File(context.getExternalFilesDir(null), "speech")

            if (!debugDir.exists()) {
                val isSuccess = debugDir.mkdirs()
                if (isSuccess) {
                    AiLogUtils.d(TAG, "Create debug path successfully.")
                } else {
                    AiLogUtils.e(TAG, "Failed to create debug path.")
                    return ""
                }
            }

            val path = debugDir.absolutePath
            mDebugPath = path
            Log.d("CXP", "mDebugPath:$path")
            path
        } else {
            AiLogUtils.e(TAG, "External storage can't write.")
            ""
        }
    }

    /**
     * Returns the written file, or null for null or empty bytes, a failed create, or any
     * exception, which is logged.
     */
    fun writeFile(bytes: ByteArray?, filePath: String): File? {
        if (bytes == null || bytes.isEmpty()) {
            Log.e(TAG, "writeFile bytes null")
            return null
        }
        val file = File(filePath)
        try {
            val parent = file.parentFile
            // The mkdirs result is ignored; if the parent still does not exist, createNewFile
            // throws and the catch returns null.
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            if (!file.exists()) {
                val b = file.createNewFile()
                if (!b) {
                    Log.e(TAG, "writeFile createFile failed")
                    return null
                }
            }
            // writeBytes replaces any existing content rather than appending.
            file.writeBytes(bytes)
            return file
        } catch (e: Exception) {
            Log.e(TAG, "writeFile exception: ${e.message}")
        }
        return null
    }
}
