/*
 * Pairs a subtitle bitmap with its time span and size, and writes the bitmap as a PNG into the
 * app's files directory while the object is constructed.
 */
package com.lorbezo.ai.bean

import android.content.Context
import android.graphics.Bitmap

import com.lorbezo.ai.util.LogUtil

import java.io.File
import java.io.FileOutputStream

data class SubtitleImage(
    val context: Context,
    val bitmap: Bitmap,
    val startTime: Double,
    val endTime: Double,
    val width: Int,
    val height: Int,
    val templateId: String? = ""
) {

    /**
     * Computed during construction, so every new instance does file I/O.
     */
    val filePath: File = saveTempImage(bitmap)

    private fun saveTempImage(bitmap: Bitmap): File {
        // Bitmaps with equal hashCode map to one file name, so a later write replaces the earlier.
        val file = File(context.filesDir, "${bitmap.hashCode()}.png")
        file.deleteOnExit()
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { fileInputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileInputStream)
        }
        LogUtil.i("saveTempImage---->", file.absolutePath)
        return file
    }

}
