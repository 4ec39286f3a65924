/*
 * Reads the running app's own version name and version code from its package info, returning an
 * empty string or -1 when the lookup throws NameNotFoundException.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppVersionUtil {
    /**
     * 获取版本名（API 推荐）
     * @param context 上下文
     * @return 版本名（如 "1.0.0"），获取失败返回空字符串
     */
    fun getVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // A package may have no version name; null is mapped to the same empty string as a
            // failed lookup.
            packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * 获取版本号（API 推荐）
     * @param context 上下文
     * @return 版本号（如 100），获取失败返回 -1
     */
    fun getVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // longVersionCode is only available from API 28; earlier releases use the int
            // versionCode widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }
}
