/*
 * Configures a WebView with JavaScript and DOM storage turned on, and routes its page and chrome
 * events. At most one instance at a time is bound to the ZZJSBridge singleton, and the shared
 * companion field tracks which one. The registration methods bind the calling view, and page start
 * and finish events reach the bridge only from the bound view. Title and progress reach the
 * listeners of every instance, but the ready listener fires only for the bound view on a
 * whitelisted page. destroy() releases the bridge only if this view holds it.
 */
package com.lorbezo.ai.jsbridge

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 内置 JSBridge 协议的 WebView。
 *
 * 桥接由 [ZZJSBridge] 单例完成：第一次注册方法、能力或就绪监听时把本 WebView 交给它初始化，
 * 页面开始/结束加载时通知它重新注入脚本。标题和加载进度通过监听器回调给页面。
 */
class ZZJSBridgeWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "ZZJSBridgeWebView"

        // 当前与 ZZJSBridge 绑定的 WebView
        private var boundWebView: ZZJSBridgeWebView? = null
    }

    /**
     * 允许使用桥接的域名（支持 "*.example.com" / ".example.com" 通配子域）；为空时不限制。
     */
    var domainWhitelist: Set<String> = emptySet()

    private var bridgeReadyListener: (() -> Unit)? = null
    private var onTitleChangedListener: ((String?) -> Unit)? = null
    private var onProgressChangedListener: ((Int) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The identity check means a view that has lost the binding to a newer view no
                // longer drives the bridge with its own page events.
                if (boundWebView === this@ZZJSBridgeWebView) {
                    ZZJSBridge.getInstance().onPageStarted()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (boundWebView === this@ZZJSBridgeWebView) {
                    ZZJSBridge.getInstance().onPageFinished()
                    // The ready listener runs after the bridge has handled onPageFinished, and
                    // only when the page passes the whitelist; for a host outside the list it is
                    // not called.
                    if (isCurrentUrlAllowedForBridge()) {
                        bridgeReadyListener?.invoke()
                    }
                }
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                onTitleChangedListener?.invoke(title)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                onProgressChangedListener?.invoke(newProgress)
            }
        }
    }

    // 首次使用桥接时把本 WebView 交给 ZZJSBridge
    private fun ensureBridge(): ZZJSBridge {
        val bridge = ZZJSBridge.getInstance()
        // Binding a second view moves the bridge over and runs initialize with the new view. The
        // first view then stops forwarding page events.
        if (boundWebView !== this) {
            boundWebView = this
            bridge.initialize(this)
            Log.d(TAG, "JSBridge bound to $this")
        }
        return bridge
    }

    fun registerMethod(method: String, handler: JSBridgeMethodHandler) {
        ensureBridge().registerMethod(method, handler)
    }

    fun setCapability(name: String, version: String) {
        ensureBridge().setCapability(name, version)
    }

    /**
     * 页面加载完成且桥接脚本已注入后回调。
     */
    fun setBridgeReadyListener(listener: () -> Unit) {
        bridgeReadyListener = listener
        ensureBridge()
    }

    fun setOnTitleChangedListener(listener: (String?) -> Unit) {
        onTitleChangedListener = listener
    }

    fun setOnProgressChangedListener(listener: (Int) -> Unit) {
        onProgressChangedListener = listener
    }

    /**
     * 当前页面的域名是否在白名单内；白名单为空时都允许。
     */
    fun isCurrentUrlAllowedForBridge(): Boolean {
        if (domainWhitelist.isEmpty()) return true
        // Once the list is not empty, a null url, a scheme other than http or https, or a url
        // without a host all give false.
        val uri = url?.let { Uri.parse(it) } ?: return false
        if (uri.scheme != "http" && uri.scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        return domainWhitelist.any { rawHost ->
            val rule = rawHost.trim().lowercase()
            when {
                rule.isEmpty() -> false
                // Both wildcard forms reduce to the bare domain. With the rule *.example.com, the
                // hosts example.com and a.b.example.com match, but badexample.com does not,
                // because the suffix check includes the dot.
                rule.startsWith("*.") || rule.startsWith(".") -> {
                    val core = rule.removePrefix("*.").removePrefix(".")
                    host == core || host.endsWith(".$core")
                }
                else -> host == rule
            }
        }
    }

    override fun destroy() {
        // Only the bound view tears down the singleton, so destroying an unbound view leaves
        // another view's bridge running.
        if (boundWebView === this) {
            boundWebView = null
            ZZJSBridge.getInstance().destroy()
        }
        bridgeReadyListener = null
        onTitleChangedListener = null
        onProgressChangedListener = null
        super.destroy()
    }
}
