/*
 * Sets global refresh header and footer factories when the application object is constructed. In
 * onCreate it stores the application context, initializes the storage, network, upload and
 * script-content managers in sequence, and registers activity lifecycle callbacks. Once those are
 * set up it prepares the WebView pool, and falls back to one throwaway WebView warm-up on the main
 * thread if pool setup throws.
 */
package com.lorbezo.ai

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import com.lorbezo.ai.dao.ScriptEditContentManager
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.ui.dev.DevFloatButtonLifecycleCallbacks
import com.lorbezo.ai.ui.aichat.AiChatServiceMode
import com.lorbezo.ai.ui.aichat.AiChatServiceSettings
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.lorbezo.ai.webview.WebViewPool
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader

class MyApp : Application() {

    companion object {
        private const val TAG = "MyApp"

        /**
         * 应用级别的上下文
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context
    }
    
    /**
     * 标记是否已在本次应用运行期间显示过正常更新弹窗
     */
    var hasShowUpdateDialogForNormalUpdate = false

    /*初始化全局的Header与Footer*/
    init {
        //设置全局默认配置
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            ClassicsHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            //指定为经典Footer
            ClassicsFooter(context).setDrawableSize(20f)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so any read of it before this assignment throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext
        
        MMKVUtils.initialize(this)
        
        // The chat service mode is forced to self-hosted on every launch, before the network
        // client is initialized.
        AiChatServiceSettings.serviceMode = AiChatServiceMode.SELF_HOSTED
        
        NetworkClient.initialize(this)
        
        UploadTaskManager.initialize(this)
        
        ScriptEditContentManager.init(this)
        
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
        // The and-test isolates the FLAG_DEBUGGABLE bit, and a nonzero result means a debuggable
        // build.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) registerActivityLifecycleCallbacks(DevFloatButtonLifecycleCallbacks())
        
        initializeWebViewPool()
        
    }
    
    /**
     * 初始化WebView进程池
     */
    private fun initializeWebViewPool() {
        try {
            Log.d("MyApp", "Initializing WebView pool for process-level optimization...")
            
            // 使用WebViewPool替代简单预热
            WebViewPool.getInstance().initialize(this)
            
        } catch (e: Throwable) {
            // Catching Throwable means errors as well as exceptions from the pool trigger the
            // fallback.
            Log.w("MyApp", "WebView pool initialization failed, falling back to simple warm-up", e)
            fallbackWarmUp()
        }
    }
    
    /**
     * 备用的简单预热方案
     */
    private fun fallbackWarmUp() {
        // Work is posted to the main looper because a WebView must be created and used on the UI
        // thread.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            val t0 = SystemClock.uptimeMillis()
            Log.d("MyApp", "Starting fallback WebView warm-up...")
            try {
                val dummy = WebView(this)
                dummy.settings.javaScriptEnabled = true
                dummy.loadUrl("about:blank")
                // The blank page gets 1000 ms before destroy, and t0 is taken before construction,
                // so the logged time is at least about 1000 ms.
                mainHandler.postDelayed({
                    // Failures in destroy are ignored so the completion log still prints.
                    try { dummy.destroy() } catch (_: Throwable) {}
                    Log.d("MyApp", "Fallback WebView warm-up done in ${SystemClock.uptimeMillis() - t0}ms")
                }, 1000)
            } catch (e: Throwable) {
                Log.w("MyApp", "Fallback WebView warm-up failed", e)
            }
        }
    }

}
