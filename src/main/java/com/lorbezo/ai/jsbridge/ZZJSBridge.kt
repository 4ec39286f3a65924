/*
 * Connects one WebView page to native code through a process-wide singleton. JS sends JSON strings
 * through a native interface. Those strings are handled on the main thread: they go to registered
 * method handlers or event listeners, and results go back to the page by evaluating JavaScript.
 * initialize must be called first; messages that arrive while isReady is false are queued and
 * replayed in arrival order. The JS side is installed two ways: as document-start scripts through
 * reflective WebViewCompat calls where supported, and as a fallback injection after page load that
 * onPageStarted re-arms for each page.
 */
package com.lorbezo.ai.jsbridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONException
import org.json.JSONObject

/**
 * JSBridge管理器 - 负责H5和原生的通信桥接
 * 
 * 支持JSBridge协议版本：1.0.0
 * 
 * 功能特性：
 * - 双向通信：JS调用原生方法、原生主动调用JS方法
 * - 异步回调机制：支持Promise风格的异步调用
 * - 事件系统：支持事件发布订阅
 * - 队列缓存：在WebView初始化前缓存请求
 */
class ZZJSBridge private constructor() {
    
    companion object {
        private const val TAG = "ZZJSBridge"
        private const val BRIDGE_NAME = "ZZJSBridge"
        /**
         * Name of the object the page sees on window; the binder script embeds this same constant
         * as ANDROID_IF_NAME, so both sides always agree on it.
         */
        private const val JAVASCRIPT_INTERFACE_NAME = "AndroidJSBridge"
        
        @Volatile
        private var INSTANCE: ZZJSBridge? = null
        
        fun getInstance(): ZZJSBridge {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ZZJSBridge().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Set by initialize and cleared by destroy; most posted scripts read it only when they run, so
     * after destroy they do nothing.
     */
    private var webView: WebView? = null
    /**
     * Read by JSBridgeInterface.postMessage: while false, incoming messages are stored in
     * pendingRequests instead of being handled.
     */
    private var isReady = false
    /**
     * Stops injectBridgeJavaScript from injecting twice into one page; it is set inside the posted
     * runnable and cleared by onPageStarted.
     */
    private var isInjected = false
    /**
     * All message handling and every evaluateJavascript call is posted here, because WebView must
     * be used on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by method name; registering a name again replaces the earlier handler.
     */
    private val methodHandlers = ConcurrentHashMap<String, JSBridgeMethodHandler>()
    /**
     * One list per event name; a listener added twice is stored twice and called twice for each
     * event.
     */
    private val eventListeners = ConcurrentHashMap<String, MutableList<JSBridgeEventListener>>()
    /**
     * Raw message strings received before initialize; every access locks on this list object.
     */
    private val pendingRequests = mutableListOf<PendingRequest>()
    private val requestIdGenerator = AtomicLong(0)
    private val pendingResponses = ConcurrentHashMap<String, JSBridgeCallback>()
    // DocumentStart 注射句柄（用于 remove）
    private var docStartSdkHandler: Any? = null
    /**
     * Typed as Any because the handler comes back from a reflective call; destroy calls its remove
     * method reflectively.
     */
    private var docStartBinderHandler: Any? = null
    /**
     * Set once both document-start scripts are installed, so repeated setup does not add them
     * again; destroy clears it.
     */
    private var docStartAdded = false
    
    // 支持的方法列表和版本信息
    private val capabilities = mutableMapOf<String, String>()
    
    // 初始化 JSBridge，并处理初始化前缓存的请求
    fun initialize(webView: WebView) {
        this.webView = webView
        setupWebView()
        registerBuiltinHandlers()
        // isReady is set only after the built-in handlers exist and before the queue is drained,
        // so replayed messages can already reach getCapabilities and __bridge_ready.
        isReady = true
        // Replays the queue on the thread that called initialize.
        processPendingRequests()
        Log.d(TAG, "JSBridge initialized successfully")
    }
    
    // 配置 WebView 并注入桥接脚本
    private fun setupWebView() {
        webView?.apply {
            // JavaScript must be on for evaluateJavascript and for the injected SDK and binder
            // scripts to run.
            settings.javaScriptEnabled = true
            // When WEB_MESSAGE_LISTENER is available, the page gets a window object with
            // postMessage that delivers to this listener. Otherwise the classic
            // addJavascriptInterface object is exposed under the same name.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // 仅接收主框架消息，子框架无法调用原生方法
                val jsInterface = JSBridgeInterface()
                // The "*" rule accepts every origin here; the whitelist decision is made later,
                // inside JSBridgeInterface.postMessage.
                WebViewCompat.addWebMessageListener(this, JAVASCRIPT_INTERFACE_NAME, setOf("*")) { _, msg, _, isMainFrame, _ ->
                    val data = msg.data
                    // A message from a sub-frame and a message with null data both end up in the
                    // else branch and are dropped.
                    if (isMainFrame && data != null) {
                        // Calls the same postMessage the interface path uses, so both transports
                        // get the main-thread repost, the whitelist check and the pre-ready queue.
                        jsInterface.postMessage(data)
                    } else {
                        Log.w(TAG, "Ignored JS->Native message from sub frame")
                    }
                }
            } else {
                addJavascriptInterface(JSBridgeInterface(), JAVASCRIPT_INTERFACE_NAME)
            }
            // 尝试通过 DocumentStart 注入
            try {
                // Any failure here is only logged, so the fallback injection on the next line
                // still runs.
                addDocumentStartInjectionIfSupported()
            } catch (e: Exception) {
                Log.w(TAG, "DocumentStart injection setup failed", e)
            }
            // 兜底：在 onPageFinished 时注入（根据域名白名单判断是否允许注入）
            injectBridgeJavaScript()
        }
    }
    
    // 注入JavaScript桥接代码
    private fun injectBridgeJavaScript() {
        // Within one page load, only the first call gets past this point; onPageStarted clears the
        // flag.
        if (isInjected) {
            Log.d(TAG, "injectBridgeJavaScript skipped: already injected")
            return
        }
        val webView = this.webView ?: return
        // 域名白名单判断：仅在允许时注入页面脚本
        if (webView is ZZJSBridgeWebView && !webView.isCurrentUrlAllowedForBridge()) {
            // This check only applies when the WebView is a ZZJSBridgeWebView; for other WebView
            // types, injection is never blocked here.
            Log.w(TAG, "Blocked page script injection by whitelist. url=${webView.url}")
            return
        }
        // Copied into locals so the posted lambda uses this WebView and bridge instance.
        val mainHandler = this.mainHandler
        val bridge = this
        // Injection is posted so evaluateJavascript runs on the main thread.
        mainHandler.post {
            // 兜底注入：页面加载后由原生注入完整 SDK（来自 assets）
            try {
                // Read from assets on every injection; if it returns null, the SDK step is skipped
                // and only the binder script below is injected.
                val sdk = bridge.loadBridgeSDKFromAssets()
                if (sdk != null) {
                    webView.evaluateJavascript(sdk, null)
                    Log.d(TAG, "Fallback injected Bridge SDK from assets")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to inject Bridge SDK at fallback stage", e)
            }

            // 注入极小的“绑定 + 观察”脚本（仅在宿主页面存在原生 SDK 时生效）
            try {
                // The binder runs after the SDK, so it can bind at once if the SDK set
                // window.__ZZ_BRIDGE_API__. Otherwise it waits through the property setter or by
                // polling.
                val capJson = bridge.getCapsForSdkJson()
                webView.evaluateJavascript(bridge.buildBindingAndObserverScript(capJson), null)
                Log.d(TAG, "Fallback injected binder/observer script")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to inject binder/observer script", e)
            }

            // 这里通过 evaluateJavascript 注入文件内容。
            bridge.isInjected = true
        }
    }

    /**
     * 从 assets 读取 Bridge SDK 内容（assets 目录下的 index.global.js）
     */
    private fun loadBridgeSDKFromAssets(): String? {
        // Any failure, such as a missing asset that makes open throw, is logged and becomes null;
        // callers treat null as "no bundled SDK".
        return try {
            val webView = this.webView ?: return null
            val context = webView.context ?: return null
            val assetManager = context.assets ?: return null
            val stream = assetManager.open("index.global.js") ?: return null
            // use closes the reader, and with it the asset stream, after the whole file is read as
            // UTF-8.
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load bridge SDK from assets", e)
            null
        }
    }

    /**
     * Must be called from the page-start callback; without the reset, only the first page load
     * would get the fallback injection.
     */
    fun onPageStarted() {
        isInjected = false
        Log.d(TAG, "Page started, reset injection flag")
    }

    fun onPageFinished() {
        injectBridgeJavaScript()
    }
    
    // 注册内置方法
    private fun registerBuiltinHandlers() {
        // 获取本地能力
        registerMethod("getCapabilities", object : JSBridgeMethodHandler {
            // Returns names mapped to their version strings. For example, after
            // setCapability("camera", "2.0") it returns
            // {"version":"1.0.0","platform":"android","capabilities":{"camera":"2.0"}}.
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                val capabilities = JSONObject()
                // Locks on the map itself, the same object the other readers of capabilities lock
                // on.
                synchronized(this@ZZJSBridge.capabilities) {
                    this@ZZJSBridge.capabilities.forEach { (name, version) ->
                        capabilities.put(name, version)
                    }
                }
                val response = JSONObject().apply {
                    put("version", "1.0.0")
                    put("platform", "android")
                    put("capabilities", capabilities)
                }
                callback.onSuccess(response)
            }
        })
        // 就绪检查
        registerMethod("__bridge_ready", object : JSBridgeMethodHandler {
            // Sends the same name-to-version map as getCapabilities, while the scripts built from
            // getCapsForSdkJson send name-to-true.
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                val response = JSONObject().apply {
                    put("status", "ready")
                    val caps = JSONObject()
                    synchronized(this@ZZJSBridge.capabilities) {
                        this@ZZJSBridge.capabilities.forEach { (name, version) ->
                            caps.put(name, version)
                        }
                    }
                    put("capabilities", caps)
                }
                callback.onSuccess(response)
            }
        })
        
    }
    
    // 注册方法处理器
    fun registerMethod(method: String, handler: JSBridgeMethodHandler) {
        // Can be called before or after initialize; a message for this name resolves the handler
        // at the moment it is handled.
        methodHandlers[method] = handler
        Log.d(TAG, "Registered method handler: $method")
    }
    
    // 移除方法处理器
    fun unregisterMethod(method: String) {
        // Removing an unknown name does nothing; later calls to a removed name get the "Method not
        // found" error response.
        methodHandlers.remove(method)
        Log.d(TAG, "Unregistered method handler: $method")
    }
    
    
    // 添加事件监听器
    fun addEventListener(event: String, listener: JSBridgeEventListener) {
        // getOrPut creates the event's list on first use.
        eventListeners.getOrPut(event) { mutableListOf() }.add(listener)
        Log.d(TAG, "Added event listener for: $event")
    }
    
    // 移除事件监听器
    fun removeEventListener(event: String, listener: JSBridgeEventListener? = null) {
        // With no listener given, every listener for the event is removed; an unknown event name
        // does nothing. An emptied list stays in the map.
        eventListeners[event]?.let { listeners ->
            if (listener != null) {
                listeners.remove(listener)
            } else {
                listeners.clear()
            }
            Log.d(TAG, "Removed event listener for: $event")
        }
    }
    
    // 触发事件
    fun emitEvent(event: String, data: JSONObject = JSONObject()) {
        // Goes only from native to the page; native listeners in eventListeners are not called.
        // The event name is escaped with JSONObject.quote into a JS string literal, and data is
        // inlined as a JSON object literal. If both the SDK emit and the legacy _handleEvent
        // exist, both get the event, each in its own try block, so one failing does not stop the
        // other.
        val js = """
            (function(){
                // 新版 SDK：通过 __ZZ_BRIDGE_API__._bridge.emit 分发事件（与 iOS 保持一致）
                try {
                    var api = window.__ZZ_BRIDGE_API__;
                    var b = api && api._bridge;
                    if (b && typeof b.emit === 'function') {
                        b.emit(${JSONObject.quote(event)}, ${data.toString()});
                    }
                } catch (e) { if (console && console.warn) console.warn('bridge.emit event error', e); }
                
                // 兼容旧实现：如果存在 window.ZZJSBridge._handleEvent 则调用，但必须做好防护
                try {
                    if (window.ZZJSBridge && typeof window.ZZJSBridge._handleEvent === 'function') {
                        window.ZZJSBridge._handleEvent(${JSONObject.quote(event)}, ${data.toString()});
                    }
                } catch (e) { if (console && console.warn) console.warn('ZZJSBridge._handleEvent error', e); }
            })();
        """.trimIndent()
        // The script is built on the caller's thread but evaluated on the main thread.
        mainHandler.post {
            webView?.evaluateJavascript(js, null)
        }
        // Logged when the script is posted, before it has run in the page.
        Log.d(TAG, "Emitted event: $event")
    }
    
    // 处理来自JavaScript的消息
    private fun handleMessage(message: String) {
        try {
            // A message that is not valid JSON, has no "type", or is a call with no "method"
            // throws JSONException. It is logged here and no response is sent.
            val json = JSONObject(message)
            // Only "call" (JS asks native) and "emit" (JS notifies native listeners) are handled.
            val type = json.getString("type")
            
            when (type) {
                "call" -> handleMethodCall(json)
                "emit" -> handleEventEmit(json)
                else -> Log.w(TAG, "Unknown message type: $type")
            }
            
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse message: $message", e)
        }
    }
    
    // 处理方法调用
    private fun handleMethodCall(json: JSONObject) {
        val method = json.getString("method")
        // A missing or non-object params field becomes an empty object, so handlers always get a
        // non-null JSONObject.
        val params = json.optJSONObject("params") ?: JSONObject()
        // optString gives "" when requestId is absent, and sendResponse then sends nothing, so
        // such calls get no reply.
        val requestId = json.optString("requestId")
        
        val handler = methodHandlers[method]
        if (handler != null) {
            // The handler may call this callback from any thread, because sendResponse posts its
            // script to the main thread.
            val callback = object : JSBridgeCallback {
                override fun onSuccess(result: JSONObject) {
                    sendResponse(requestId, result, null)
                }
                
                override fun onError(error: String) {
                    sendResponse(requestId, null, error)
                }
            }
            
            try {
                // Runs on the main thread, so a handler that blocks here also blocks the WebView.
                handler.handle(params, callback)
            } catch (e: Exception) {
                Log.e(TAG, "Method handler error: $method", e)
                // An exception thrown by the handler becomes an error response, such as "Method
                // execution failed: <message>", for the same requestId.
                callback.onError("Method execution failed: ${e.message}")
            }
        } else {
            Log.w(TAG, "No handler found for method: $method")
            // An unknown method still gets an error reply, so a caller waiting on this requestId
            // is not left hanging.
            sendResponse(requestId, null, "Method not found: $method")
        }
    }
    
    // 处理事件发射
    private fun handleEventEmit(json: JSONObject) {
        // A missing "event" field throws JSONException, which handleMessage catches and logs.
        val event = json.getString("event")
        val data = json.optJSONObject("data") ?: JSONObject()
        
        // Listeners are called in the order they were added. One that throws is logged and
        // skipped, and the rest still run.
        eventListeners[event]?.forEach { listener ->
            try {
                listener.onEvent(data)
            } catch (e: Exception) {
                Log.e(TAG, "Event listener error: $event", e)
            }
        }
    }
    
    // 发送响应
    private fun sendResponse(requestId: String, result: JSONObject?, error: String?) {
        // An empty requestId marks a call that expects no reply.
        if (requestId.isEmpty()) return
        
        // Legacy shape. For an error "Method not found: foo" on id "req_1", this gives
        // {"success":false,"error":"Method not found: foo"}.
        val responseData = JSONObject().apply {
            if (result != null) {
                put("success", true)
                put("data", result)
            } else {
                put("success", false)
                put("error", error ?: "Unknown error")
            }
        }
        
        // 构建标准响应格式
        val envelope = JSONObject().apply {
            put("id", requestId)
            if (result != null) {
                put("ok", true)
                put("data", result)
            } else {
                put("ok", false)
                put("code", -1)
                put("message", error ?: "Unknown error")
            }
        }
        
        // Both receivers are tried, each in its own try block; a page that has both the legacy
        // object and the new SDK gets the response twice, once in each shape.
        val js = """
            (function(){
                try {
                    if (window.ZZJSBridge && typeof window.ZZJSBridge._handleResponse === 'function') {
                        window.ZZJSBridge._handleResponse(${JSONObject.quote(requestId)}, $responseData);
                    }
                } catch (e) { console && console.warn && console.warn('legacy handleResponse error', e); }
                try {
                    if (window.__ZZ_BRIDGE_API__ && window.__ZZ_BRIDGE_API__._bridge && typeof window.__ZZ_BRIDGE_API__._bridge.receive === 'function') {
                        window.__ZZ_BRIDGE_API__._bridge.receive($envelope);
                    }
                } catch (e) { console && console.warn && console.warn('bridge.receive error', e); }
            })();
        """.trimIndent()
        mainHandler.post {
            webView?.evaluateJavascript(js, null)
        }
    }
    
    // 处理待处理的请求
    private fun processPendingRequests() {
        // Runs under the same lock postMessage uses to append, so no message is added while the
        // queue is being replayed and cleared. The whitelist was already checked before each
        // message was queued.
        synchronized(pendingRequests) {
            pendingRequests.forEach { request ->
                handleMessage(request.message)
            }
            pendingRequests.clear()
        }
    }
    
    // 设置本地能力
    fun setCapability(name: String, version: String) {
        // Stores the value and pushes the updated set to the page at once.
        capabilities[name] = version
        notifyCapabilitiesUpdated()
    }
    
    // 设置能力（不触发通知）
    fun setCapabilityInternal(name: String, version: String) {
        // Stores without pushing; the page sees the change at the next binder run, the next
        // notifyCapabilitiesUpdated, or through getCapabilities.
        capabilities[name] = version
    }
    
    // 通知能力更新
    fun notifyCapabilitiesUpdated() {
        val capsObj = JSONObject()
        synchronized(capabilities) {
            // Versions are dropped: {"camera":"2.0"} is sent as {"camera":true}. Only the new
            // SDK's setCapabilities is called.
            capabilities.forEach { (name, value) -> capsObj.put(name, true) }
        }
        val capsJson = capsObj.toString()
        val js = """
            (function() {
                try {
                    if (window.__ZZ_BRIDGE_API__ && window.__ZZ_BRIDGE_API__._bridge && typeof window.__ZZ_BRIDGE_API__._bridge.setCapabilities === 'function') {
                        window.__ZZ_BRIDGE_API__._bridge.setCapabilities($capsJson);
                        console.log('[Android] Updated capabilities:', $capsJson);
                    }
                } catch (e) {
                    console.error('[Android] Failed to update capabilities:', e);
                }
            })();
        """.trimIndent()
        mainHandler.post {
            webView?.evaluateJavascript(js, null)
        }
    }
    
    // 销毁资源
    fun destroy() {
        // Clearing the reference first makes scripts that were already posted and read the field
        // do nothing.
        webView = null
        // Built-in handlers are removed as well; initialize registers them again if the singleton
        // is reused.
        methodHandlers.clear()
        eventListeners.clear()
        pendingRequests.clear()
        pendingResponses.clear()
        isReady = false
        // 通过反射安全 remove
        try {
            // addDocumentStartJavaScript returns an object with a remove() method, which is found
            // and called by reflection. Any failure is ignored so that the rest of destroy still
            // runs.
            val h = docStartSdkHandler
            if (h != null) {
                val removeMethod = h.javaClass.getMethod("remove")
                removeMethod.invoke(h)
            }
        } catch (_: Exception) { /* ignore */ }
        try {
            val h2 = docStartBinderHandler
            if (h2 != null) {
                val removeMethod = h2.javaClass.getMethod("remove")
                removeMethod.invoke(h2)
            }
        } catch (_: Exception) { /* ignore */ }
        docStartSdkHandler = null
        docStartBinderHandler = null
        // Allows the document-start scripts to be installed again by the next initialize.
        docStartAdded = false
        Log.d(TAG, "JSBridge destroyed")
    }

    // ------------------ DocumentStart 支持 ------------------
    private fun buildAllowedOriginRules(): Set<String> {
        // If the WebView is not a ZZJSBridgeWebView, or its whitelist is empty, the scripts are
        // allowed for every origin ("*").
        val wv = this.webView as? ZZJSBridgeWebView
        val whitelist = wv?.domainWhitelist ?: emptySet()
        if (whitelist.isEmpty()) {
            return setOf("*")
        }
        // 将 host 规则转换为 allowed origin rules（支持通配）
        // 同时覆盖 http/https
        val out = mutableSetOf<String>()
        whitelist.forEach { rawHost ->
            val host = rawHost.trim().lowercase()
            if (host.isEmpty()) return@forEach
            // host 是否带通配前缀
            val wildcard = host.startsWith(".") || host.startsWith("*.")
            val core = if (host.startsWith("*.") || host.startsWith(".")) {
                host.removePrefix("*.").removePrefix(".")
            } else {
                host
            }
            if (wildcard) {
                out.add("http://*.$core")
                out.add("https://*.$core")
            } else {
                out.add("http://$core")
                out.add("https://$core")
            }
        }
        return out
    }

    /**
     * 使用 WebViewCompat.addDocumentStartJavaScript 注入完整 SDK 与绑定脚本
     */
    private fun addDocumentStartInjectionIfSupported() {
        // Returns early when the scripts are already installed or no WebView is set.
        if (docStartAdded) return
        val wv = this.webView ?: return
        // 反射检测 FEATURE
        val supported = try {
            val featureClass = WebViewFeature::class.java
            val fieldValue = featureClass.getField("DOCUMENT_START_SCRIPT").get(null) as String
            val method = featureClass.getMethod("isFeatureSupported", String::class.java)
            method.invoke(null, fieldValue) as Boolean
        } catch (e: Throwable) {
            Log.w(TAG, "DOCUMENT_START_SCRIPT not available in current WebViewFeature", e)
            false
        }
        if (!supported) {
            Log.w(TAG, "WebViewFeature.DOCUMENT_START_SCRIPT not supported on this device")
            // 将依赖 onPageFinished 兜底注入
            return
        }

        // 构建 allowedOriginRules
        val allowedOriginRules = try {
            // Uses the whitelist as it stands at install time; later changes to the whitelist do
            // not update rules that are already installed.
            buildAllowedOriginRules()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to build allowedOriginRules; skip documentStart injection", e)
            // 将依赖 onPageFinished 兜底注入（受域名白名单约束）
            return
        }

        // 注入本地 SDK（完整实现，来自 assets）
        try {
            val sdk = loadBridgeSDKFromAssets()
            // 反射调用 WebViewCompat.addDocumentStartJavaScript，并记录返回的 Handler 以便后续 remove
            val compatClass = WebViewCompat::class.java
            // Resolved reflectively with the (WebView, String, Set) signature; if the method is
            // missing, the catch below logs the failure and nothing is installed.
            val addMethod = compatClass.getMethod(
                "addDocumentStartJavaScript",
                android.webkit.WebView::class.java,
                String::class.java,
                Set::class.java
            )
            // The SDK script is added only when the asset exists; the binder is always added, so a
            // page can bring its own SDK.
            if (sdk != null) {
                val h1 = addMethod.invoke(null, wv, sdk, allowedOriginRules)
                docStartSdkHandler = h1
                Log.d(TAG, "Installed documentStart SDK script with allowedOriginRules=$allowedOriginRules")
            } else {
                Log.w(TAG, "Bridge SDK asset not found; will rely on page-provided SDK + binder script")
            }

            // 注入极小绑定与观察脚本，兼容宿主页面加载的 SDK
            val cap = getCapsForSdkJson()
            val binder = buildBindingAndObserverScript(cap)
            val h2 = addMethod.invoke(null, wv, binder, allowedOriginRules)
            docStartBinderHandler = h2
            Log.d(TAG, "Installed documentStart binder script with allowedOriginRules=$allowedOriginRules")
            // Set only after the binder was added; any throw before this leaves it false, so a
            // later setup tries again.
            docStartAdded = true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to install documentStart injection", t)
        }
    }

    // 绑定 + 观察的极小脚本
    private fun buildBindingAndObserverScript(capsJson: String): String {
        // The capabilities JSON is inlined as a JS object literal. The script polls every 120 ms
        // and stops when binding succeeds or when more than 10000 ms have passed since it started,
        // which is at most about 84 attempts. Its invoker builds
        // {type:'call',method,params,requestId} with the SDK's payload.id as requestId, which is
        // the shape handleMessage and handleMethodCall read. The response envelope then carries
        // the same id back. _nativeInvokerBound stops a second setInvoker on the same bridge
        // object, while capabilities are set again on every bind. The defineProperty setter binds
        // again whenever the page assigns a new __ZZ_BRIDGE_API__.
        return """
                (function() {
                    var BIND_MAX_DURATION = 10000; // 10s 内持续观察
                    var START_TS = Date.now();
                    var CAP_JSON = $capsJson;
                    var ANDROID_IF_NAME = '${JAVASCRIPT_INTERFACE_NAME}';
                    
                    function bindTo(api) {
                        try {
                            if (!api || !api._bridge || typeof api._bridge.setInvoker !== 'function') return false;
                            var __bridge = api._bridge;
                            // 如果已经绑定过也允许再次设置capabilities
                            if (!__bridge._nativeInvokerBound) {
                                __bridge.setInvoker(function (payload) {
                                    try {
                                        var reqId = payload && payload.id ? String(payload.id) : ('req_' + Date.now() + '_' + Math.random());
                                        var message = {
                                            type: 'call',
                                            method: payload && payload.method,
                                            params: (payload && payload.params) || {},
                                            requestId: reqId
                                        };
                                        if (typeof window[ANDROID_IF_NAME] === 'undefined' || !window[ANDROID_IF_NAME] || typeof window[ANDROID_IF_NAME].postMessage !== 'function') {
                                            console.error('[Android] Native interface not ready: ' + ANDROID_IF_NAME);
                                            return;
                                        }
                                        window[ANDROID_IF_NAME].postMessage(JSON.stringify(message));
                                    } catch (e) {
                                        console.error('[Android] SDK invoker error:', e);
                                    }
                                });
                                __bridge._nativeInvokerBound = true;
                            }
                            try { __bridge.setCapabilities(CAP_JSON); } catch (e) {}
                            try { if (typeof api._exposeAliases === 'function') { api._exposeAliases(["zd","zz","wx"]); } } catch (e) {}
                            return true;
                        } catch (e) {
                            console.error('[Android] bindTo error', e);
                            return false;
                        }
                    }
                    
                    function tryBindFromGlobal() {
                        var api = window.__ZZ_BRIDGE_API__;
                        var ok = bindTo(api);
                        return ok;
                    }
                    
                    // 通过属性拦截，监听后续脚本对 __ZZ_BRIDGE_API__ 的覆盖
                    try {
                        var __currentApi = window.__ZZ_BRIDGE_API__;
                        Object.defineProperty(window, '__ZZ_BRIDGE_API__', {
                            configurable: true,
                            get: function() { return __currentApi; },
                            set: function(v) {
                                __currentApi = v;
                                tryBindFromGlobal();
                            }
                        });
                    } catch (e) {
                        // defineProperty 失败时忽略
                    }
                    
                    // 初始化立即尝试绑定
                    if (!tryBindFromGlobal()) {
                        // 定时重试，直到超时
                        var timer = setInterval(function(){
                            var ok = tryBindFromGlobal();
                            if (ok || (Date.now() - START_TS) > BIND_MAX_DURATION) {
                                clearInterval(timer);
                            }
                        }, 120);
                    }
                })();
            """.trimIndent()
    }

    // 便捷：返回用于 SDK 的 capabilities JSON
    private fun getCapsForSdkJson(): String {
        // Produces name-to-true, for example {"camera":true}, which is the form the binder script
        // and notifyCapabilitiesUpdated pass to setCapabilities.
        val obj = JSONObject()
        synchronized(capabilities) {
            capabilities.forEach { (name, version) ->
                obj.put(name, true)
            }
        }
        return obj.toString()
    }
    
    
    // JavaScript接口
    private inner class JSBridgeInterface {
        /**
         * Called on a WebView background thread when exposed through addJavascriptInterface, and
         * also called from the message listener, so all work is reposted to the main thread.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            val mainHandler = this@ZZJSBridge.mainHandler
            val bridge = this@ZZJSBridge
            mainHandler.post {
                try {
                    // 域名白名单守卫：非可信页面禁止任何 JS->Native 调用
                    val wv = bridge.webView
                    // The whitelist is checked against the URL at handling time, so a message is
                    // also blocked if the page navigated away from an allowed URL before the
                    // runnable ran.
                    if (wv is ZZJSBridgeWebView && !wv.isCurrentUrlAllowedForBridge()) {
                        val url = try { wv.url } catch (e: Exception) { null }
                        Log.w(TAG, "Blocked JS->Native call by whitelist. URL=$url, message(length)=${message.length}")
                        return@post
                    }
                    // Logs the whole message text.
                    Log.d(TAG, "Received message from JS: $message")
                    // Before initialize, messages are queued rather than dropped, and
                    // processPendingRequests replays them later.
                    if (bridge.isReady) {
                        try {
                            bridge.handleMessage(message)
                        } catch (err: Exception) {
                            Log.e(TAG, "Error processing JSBridge message", err)
                        }
                    } else {
                        synchronized(bridge.pendingRequests) {
                            bridge.pendingRequests.add(PendingRequest(message))
                        }
                    }
                } catch (throwable: Throwable) {
                    Log.e(TAG, "postMessage internal error", throwable)
                }
            }
        }
    }
    
    // 待处理请求数据类
    private data class PendingRequest(
        val message: String,
        val timestamp: Long = System.currentTimeMillis()
    )
    
}
