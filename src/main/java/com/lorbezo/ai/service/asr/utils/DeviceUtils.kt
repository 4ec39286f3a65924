/*
 * Reads the device's ANDROID_ID, returning an empty string if it is null or the lookup throws.
 */
package com.lorbezo.ai.service.asr.utils

import android.content.Context
import android.provider.Settings

object DeviceUtils {

    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
