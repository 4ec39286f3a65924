/*
 * Supplies two device facts as plain values: the status bar height converted from pixels to dp,
 * and the kind of the active network as a short string.
 */
package com.lorbezo.ai.jsbridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 状态栏高度，单位 dp（与 getSystemInfo 里的屏幕尺寸一致）。
 */
fun getStatusBarHeight(context: Context): Int {
    val resources = context.resources
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    val px = if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    // The float result is truncated: 70 px at density 2.625 gives 26.67, which returns 26. If the
    // resource is missing, px is 0 and so is the result.
    return (px / resources.displayMetrics.density).toInt()
}

/**
 * 当前网络类型：wifi / ethernet / cellular / none / unknown。
 */
fun getNetworkType(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "unknown"
    val network = cm.activeNetwork ?: return "none"
    val capabilities = cm.getNetworkCapabilities(network) ?: return "none"
    // The checks run in this order, so a network that reports both wifi and cellular transport
    // counts as wifi.
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "unknown"
    }
}
