/*
 * Loads the bundled model raw resource fully into memory as a byte array, logging and returning
 * null if either opening or reading it fails.
 */
package com.calmevo.noise_filter

import android.content.Context
import android.util.Log

suspend fun readDeepFilterModel(
    context: Context
): ByteArray? {
    val inputStream = try {
        context.resources.openRawResource(R.raw.deep_filter_mobile_model)
    } catch (e: Exception) {
        Log.e("DeepFilterModelProvider", "Error loading deep filter model raw resource", e)
        return null
    }
    return try {
        // use closes the stream even when reading throws.
        inputStream.use { it.readBytes() }
    } catch (e: Exception) {
        Log.e("DeepFilterModelProvider", "Error loading deep filter model raw resource", e)
        null
    }
}
