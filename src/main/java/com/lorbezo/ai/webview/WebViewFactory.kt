/*
 * Hands out WebView instances, first asking the shared WebViewPool for a pre-warmed one and
 * otherwise constructing a new view. For the JSBridge variant, the pooled instance is not reused:
 * a fresh ZZJSBridgeWebView is built, and the pooled WebView is destroyed in a later main-looper
 * message. For the plain variant, the pooled instance is reset and returned as it is.
 * getPoolStatus only passes through the pool's own status string.
 */
package com.lorbezo.ai.webview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView

import com.lorbezo.ai.jsbridge.ZZJSBridgeWebView

/**
 * WebView工厂类
 * 提供优化的WebView创建方法
 */
class WebViewFactory {
    companion object {
        private const val TAG = "WebViewFactory"
        
        /**
         * 创建优化的ZZJSBridgeWebView
         * 优先使用预热的WebView内核
         */
        fun createOptimizedJSBridgeWebView(
            context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0
        ): ZZJSBridgeWebView {
            Log.d(TAG, "Creating optimized JSBridge WebView...")
            
            // 尝试从池中获取预热的WebView
            val preWarmedWebView = WebViewPool.getInstance().getWebView()
            
            // A null from getWebView means the pool had nothing to give; both branches return a
            // ZZJSBridgeWebView built from the caller's context, attrs and defStyleAttr.
            return if (preWarmedWebView != null) {
                Log.d(TAG, "Using pre-warmed WebView from pool")
                // 使用预热的WebView内核创建JSBridge WebView
                createJSBridgeWebViewFromPreWarmed(preWarmedWebView, context, attrs, defStyleAttr)
            } else {
                Log.d(TAG, "Pool empty, creating new JSBridge WebView")
                // 创建新的WebView
                ZZJSBridgeWebView(context, attrs, defStyleAttr)
            }
        }
        
        /**
         * 使用预热的WebView内核创建JSBridge WebView
         */
        private fun createJSBridgeWebViewFromPreWarmed(
            preWarmedWebView: WebView,
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
        ): ZZJSBridgeWebView {
            // 由于WebView不能直接转换为ZZJSBridgeWebView，
            // 我们需要采用不同的策略：
            // 1. 创建标准的ZZJSBridgeWebView
            // 2. 异步销毁预热的WebView，释放其占用的资源
            
            Log.d(TAG, "Creating ZZJSBridgeWebView with pre-warmed kernel")
            
            // 创建JSBridge WebView
            val zzjsBridgeWebView = ZZJSBridgeWebView(context, attrs, defStyleAttr)

            // 异步销毁预热的WebView
            Handler(Looper.getMainLooper()).post {
                // 使用Handler将销毁操作移到主线程维护队列末尾，避免在当前调用栈中执行
                try {
                    // Any Throwable from destroy is logged and swallowed, so a failed cleanup
                    // cannot crash the posted message.
                    preWarmedWebView.destroy()
                    Log.d(TAG, "Pre-warmed WebView destroyed after JSBridge WebView creation")
                } catch (e: Throwable) {
                    Log.w(TAG, "Error destroying pre-warmed WebView", e)
                }
            }
            // The new view is built only from the caller's arguments and never receives the pooled
            // instance, so the delayed destroy does not touch it.
            return zzjsBridgeWebView
        }
        
        /**
         * 创建优化的WebView（非JSBridge）
         * 用于不需要JSBridge功能的WebView场景
         */
        fun createOptimizedWebView(context: Context): WebView {
            Log.d(TAG, "Creating optimized standard WebView...")
            
            // 尝试从池中获取预热的WebView
            val preWarmedWebView = WebViewPool.getInstance().getWebView()
            
            return if (preWarmedWebView != null) {
                Log.d(TAG, "Using pre-warmed WebView from pool")
                // Reset failures are logged and the pooled view is still returned; loading
                // about:blank replaces whatever page it had open. The context argument is used
                // only when the pool is empty.
                try {
                    // 重置WebView状态以确保干净的状态
                    preWarmedWebView.clearHistory()
                    preWarmedWebView.clearCache(true)
                    preWarmedWebView.loadUrl("about:blank")
                } catch (e: Throwable) {
                    Log.w(TAG, "Error resetting pre-warmed WebView", e)
                }
                preWarmedWebView
            } else {
                Log.d(TAG, "Pool empty, creating new standard WebView")
                // Built with the caller's context, with no reset needed since it has loaded
                // nothing.
                WebView(context)
            }
        }
        
        /**
         * 获取WebView池状态信息
         */
        fun getPoolStatus(): String {
            // Whatever text the pool reports is returned unchanged.
            return WebViewPool.getInstance().getPoolStatus()
        }
    }
}
