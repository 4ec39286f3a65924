package com.lorbezo.ai.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * 检测设备中是否存在指定包名的 APP
 */
object AppInstalledUtils {
    private const val PACKAGE_NAME_WECHAT = "com.tencent.mm"

    /**
     * 检测是否安装了微信
     */
    fun isWeChatInstalled(context: Context): Boolean {
        return isAppInstalled(
            context = context,
            pkgName = PACKAGE_NAME_WECHAT
        )
    }

    /**
     * @param [context] 上下文对象，一般是 Application
     * @param [pkgName] 目标 APP 包名
     *
     * @return 返回目标 APP 是否已安装且可用
     */
    private fun isAppInstalled(context: Context, pkgName: String): Boolean {
        val packageManager: PackageManager = context.packageManager
        // getApplicationInfo throws when the package is absent. runCatching turns that, and any
        // other failure, into false. An installed but disabled app also gives false.
        return runCatching {
            packageManager.getApplicationInfo(pkgName, 0).enabled
        }.getOrElse { false }
    }
}
