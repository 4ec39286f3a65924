/*
 * Shows a web page full-screen inside the app. The layout's web view is swapped for one built by
 * WebViewFactory, or kept as is if that fails. The "url" extra is held in pendingUrl while a
 * JavaScript probe is retried until the page context answers or 5 seconds pass, and then the JS
 * bridge is set up and the URL is loaded. A window-insets listener sizes the status-bar spacer and
 * the bottom margin, and back actions walk the web history before closing.
 * initializeOptimizedWebView must run before the readiness check, because jsBridgeWebView is
 * lateinit.
 */
package com.lorbezo.ai.ui.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityWebLayoutBinding
import com.lorbezo.ai.jsbridge.ZZJSBridgeUtils
import com.lorbezo.ai.jsbridge.ZZJSBridgeWebView
import com.lorbezo.ai.jsbridge.player.ZZPlayerManager
import com.lorbezo.ai.webview.WebViewFactory

class WebActivity : BaseActivity<ActivityWebLayoutBinding>(ActivityWebLayoutBinding::inflate) {

    private lateinit var jsBridgeWebView: ZZJSBridgeWebView
    private var isWebViewReady = false
    /**
     * Holds the URL from waitForWebViewReadyThenLoad until proceedWithPageLoad uses it. It is
     * cleared afterwards, so a later proceed call finds null and does nothing.
     */
    private var pendingUrl: String? = null
    /**
     * This binding is inflated in onCreate and set as the content view, and every view lookup in
     * this class goes through it.
     */
    private lateinit var activityWebLayoutBinding: ActivityWebLayoutBinding

    companion object {
        private const val TAG = "WebActivity"

        /**
         * After this many milliseconds of failed probes, the page is loaded anyway.
         */
        private const val WEBVIEW_READY_TIMEOUT_MS = 5000L // 5秒超时
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityWebLayoutBinding = ActivityWebLayoutBinding.inflate(layoutInflater)
        setContentView(activityWebLayoutBinding.root)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Content is drawn edge to edge behind the system bars, so the insets listener below must
        // make room for them itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // A 32 dp fallback converted to pixels. At a density of 3.0 this is 96 px.
        val defaultStatusHeightPx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32f,
                resources.displayMetrics
            ).toInt()

        // 2. 找到你 XML 里文档标题栏内部的占位 View（善用 spacer 再好不过）
        val statusSpacer =
            activityWebLayoutBinding.titleContainer.findViewById<View>(R.id.status_bar_spacer)

        ViewCompat.setOnApplyWindowInsetsListener(activityWebLayoutBinding.root) { _, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 3. 把占位的高度改成真实状态栏高度
            statusSpacer?.let { v ->
                v.layoutParams = v.layoutParams.apply {
                    // The real top inset is used when the system reports one. A top inset of 0
                    // falls back to the 32 dp height.
                    height = if (sysBars.top > 0) sysBars.top else defaultStatusHeightPx
                }
            }

            // binding.web is read each time insets arrive, so once the reflection step has
            // replaced it, the margin is applied to the replacement view.
            val webView = activityWebLayoutBinding.web
            val params = webView.layoutParams as ConstraintLayout.LayoutParams
            // The bottom margin equals the bottom system-bar inset, which keeps the page above the
            // navigation bar.
            params.bottomMargin = sysBars.bottom
            webView.layoutParams = params

            // The insets are returned unchanged.
            insets
        }
        activityWebLayoutBinding.layoutTitle.ivBack.setOnClickListener {
            // The isInitialized check keeps the lateinit field from throwing. When the page has
            // history, back goes one page back; otherwise the activity closes.
            if (::jsBridgeWebView.isInitialized && jsBridgeWebView.canGoBack()) {
                jsBridgeWebView.goBack()
            } else {
                finish()
            }
        }

        // Initialize optimized WebView
        initializeOptimizedWebView()

        // Without a "url" extra, nothing is loaded and the readiness probe never starts.
        intent.getStringExtra("url")?.let {
            waitForWebViewReadyThenLoad(it)
        }
        intent.getStringExtra("title")?.let {
            activityWebLayoutBinding.layoutTitle.tvTitle.text = it
        }
    }

    override fun onBackPressed() {
        if (::jsBridgeWebView.isInitialized && jsBridgeWebView.canGoBack()) {
            jsBridgeWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Initialize optimized WebView, falling back to the layout's WebView on failure
     */
    private fun initializeOptimizedWebView() {
        Log.d(TAG, "=== Starting optimized WebView initialization ===")
        Log.d(TAG, "WebView pool status: ${WebViewFactory.getPoolStatus()}")

        val startTime = SystemClock.uptimeMillis()

        try {
            // Any exception from the factory or from the swap below jumps to the catch block.
            jsBridgeWebView = WebViewFactory.createOptimizedJSBridgeWebView(this)
            Log.d(TAG, "JSBridge WebView created successfully")

            val originalWeb = activityWebLayoutBinding.web
            val parent = originalWeb.parent as ConstraintLayout

            val layoutParams = originalWeb.layoutParams
            // The layout params and child index are taken before removal, so the new view gets the
            // same slot and constraints.
            val index = parent.indexOfChild(originalWeb)

            Log.d(TAG, "Replacing original WebView in layout...")
            parent.removeView(originalWeb)

            // The new view reuses the old id so that ConstraintLayout constraints naming that id
            // still resolve.
            jsBridgeWebView.id = originalWeb.id
            jsBridgeWebView.layoutParams = layoutParams

            configureWebViewForInput(jsBridgeWebView)

            parent.addView(jsBridgeWebView, index)

            try {
                // The binding's "web" field is overwritten by reflection so that later reads of
                // activityWebLayoutBinding.web see the new view. If this fails, only a warning is
                // logged, and those reads keep returning the removed view.
                val webField = activityWebLayoutBinding::class.java.getDeclaredField("web")
                webField.isAccessible = true
                webField.set(activityWebLayoutBinding, jsBridgeWebView)
                Log.d(TAG, "Binding reference updated successfully")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to update binding reference", e)
            }

            val endTime = SystemClock.uptimeMillis()
            Log.d(TAG, "Optimized WebView initialized in ${endTime - startTime}ms")

            setupWebViewListeners()

            Log.d(TAG, "=== Optimized WebView initialization completed ===")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize optimized WebView, falling back to original", e)

            val originalWebView = activityWebLayoutBinding.web
            // In the fallback, the web view from the layout itself becomes the bridge view.
            jsBridgeWebView = originalWebView

            configureWebViewForInput(originalWebView)

            setupWebViewListeners()
        }
    }

    /**
     * Configure WebView for optimal input handling
     */
    private fun configureWebViewForInput(webView: ZZJSBridgeWebView) {
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.requestFocus()
        webView.requestFocusFromTouch()

        // Returning false lets the WebView still handle the touch; the listener only makes sure
        // focus is taken first.
        webView.setOnTouchListener { view, event ->
            if (!view.hasFocus()) {
                view.requestFocus()
            }
            false
        }

        try {
            // FOCUS_AFTER_DESCENDANTS gives focus to the view only when none of its children wants
            // it.
            webView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * Set up WebView event listeners
     */
    private fun setupWebViewListeners() {
        jsBridgeWebView.apply {
            setOnTitleChangedListener { _ ->
            }

            setOnProgressChangedListener { progress ->
                activityWebLayoutBinding.progressBar.apply {
                    // Progress from 1 to 99 shows the bar. A value of 0 or 100 resets the bar and
                    // hides it; for example, 100 means the page has finished loading.
                    if (progress in 1..99) {
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                        this.progress = progress
                    } else {
                        this.progress = 0
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Wait for WebView to be ready before loading URL
     */
    private fun waitForWebViewReadyThenLoad(originalUrl: String) {
        Log.d(TAG, "Waiting for WebView to be ready before loading: $originalUrl")

        pendingUrl = originalUrl

        val startTime = SystemClock.uptimeMillis()

        checkWebViewReadiness(startTime)
    }

    /**
     * Check WebView readiness by testing JavaScript execution
     */
    private fun checkWebViewReadiness(startTime: Long) {
        // A handler on the main looper is created for every probe, so retries always run on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())

        // The script returns a boolean. evaluateJavascript passes the result back as JSON text, so
        // readiness is a match on the string "true".
        jsBridgeWebView.evaluateJavascript(
            """
            (function(){
                try {
                    // 检查基础对象
                    if (typeof window === 'undefined' || typeof document === 'undefined') {
                        return false;
                    }
                    
                    // 检查DOM是否就绪
                    if (document.readyState === 'loading') {
                        return false;
                    }
                    
                    // 检查基础API是否可用
                    if (typeof window.console === 'undefined' || 
                        typeof window.setTimeout === 'undefined' ||
                        typeof window.JSON === 'undefined') {
                        return false;
                    }
                    
                    return true;
                } catch(e) {
                    return false;
                }
            })()
            """.trimIndent()
        ) { result ->
            val isReady = result == "true"
            val currentTime = SystemClock.uptimeMillis()
            val elapsed = currentTime - startTime

            Log.d(TAG, "WebView readiness check: ready=$isReady, elapsed=${elapsed}ms, result=$result")

            if (isReady) {
                isWebViewReady = true
                Log.d(TAG, "WebView is fully ready, proceeding with page load")
                proceedWithPageLoad()
            } else if (elapsed < WEBVIEW_READY_TIMEOUT_MS) {
                // Retry delay grows with elapsed time, clamped to 50..200 ms
                val retryDelay = minOf(200L, maxOf(50L, elapsed / 20))

                Log.d(TAG, "WebView not ready, retrying in ${retryDelay}ms")
                handler.postDelayed({
                    checkWebViewReadiness(startTime)
                }, retryDelay)
            } else {
                // On timeout the page still loads, with the same steps as the ready case.
                Log.w(TAG, "WebView readiness timeout after ${elapsed}ms, proceeding anyway")
                isWebViewReady = true
                proceedWithPageLoad()
            }
        }
    }

    /**
     * Proceed with JSBridge setup and page load
     */
    private fun proceedWithPageLoad() {
        pendingUrl?.let { url ->
            Log.d(TAG, "Starting JSBridge setup and page load for: $url")

            // The bridge is set up before loadUrl; the completion callback only logs.
            ZZJSBridgeUtils.setupJSBridge(jsBridgeWebView, this) {
                Log.d(TAG, "JSBridge setup completed")
            }

            jsBridgeWebView.apply {
                requestFocusFromTouch()

                loadUrl(url)
            }

            // Cleared after loading so the same URL is not loaded twice.
            pendingUrl = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player manager is cleaned up before the web view is destroyed. jsBridgeWebView is
        // always assigned in onCreate, by either the factory path or the fallback.
        ZZPlayerManager.cleanup()
        jsBridgeWebView.destroy()
    }
}
