/*
 * Keeps a process-wide pool of at most MAX_POOL_SIZE WebViews, created ahead of use on the main
 * thread. initialize stores the application and posts the first refill. Each successful getWebView
 * removes one view and posts another refill, so the pool is topped up after every take. Pool
 * access goes through the instance monitor, and the counters only feed getPoolStatus.
 */
package com.lorbezo.ai.webview

import android.app.Application
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.util.ArrayDeque

/**
 * 进程级 WebView 预热池。
 * initialize 之后在主线程上预先创建 WebView（加载内核），取走一个后再补充一个。
 */
class WebViewPool private constructor() {

    private val pool = ArrayDeque<WebView>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var createdCount = 0
    private var takenCount = 0

    /**
     * 只能调用一次；WebView 在主线程创建，创建失败只记录日志。
     */
    fun initialize(app: Application) {
        // A second call is ignored, and the first application is kept.
        if (application != null) return
        application = app
        // Posted, so the first WebView is made after the app's start, not during it.
        mainHandler.post { refill() }
    }

    /**
     * 取一个预热好的 WebView；池为空时返回 null，由调用方自行创建。
     */
    @Synchronized
    fun getWebView(): WebView? {
        // An empty pool returns null without posting a refill.
        val webView = pool.pollFirst() ?: return null
        takenCount++
        mainHandler.post { refill() }
        return webView
    }

    @Synchronized
    fun getPoolStatus(): String =
        "WebViewPool(size=${pool.size}/$MAX_POOL_SIZE, created=$createdCount, taken=$takenCount, initialized=${application != null})"

    @Synchronized
    private fun refill() {
        val app = application ?: return
        while (pool.size < MAX_POOL_SIZE) {
            try {
                // Wrapping the application in a MutableContextWrapper lets whoever takes the view
                // swap its base context later.
                val webView = WebView(MutableContextWrapper(app))
                webView.settings.javaScriptEnabled = true
                webView.loadUrl("about:blank")
                pool.addLast(webView)
                createdCount++
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to pre-warm WebView", e)
                // The first failure ends this round, leaving the pool short until refill runs
                // again.
                return
            }
        }
    }

    companion object {
        private const val TAG = "WebViewPool"
        private const val MAX_POOL_SIZE = 1

        @Volatile
        private var instance: WebViewPool? = null

        /**
         * Double-checked creation: once the instance exists, the volatile read skips the lock.
         */
        fun getInstance(): WebViewPool =
            instance ?: synchronized(this) { instance ?: WebViewPool().also { instance = it } }
    }
}
