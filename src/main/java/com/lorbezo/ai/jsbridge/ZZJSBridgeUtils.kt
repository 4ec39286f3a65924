/*
 * Exposes native data and actions to pages in ZZJSBridgeWebView by registering named method
 * handlers and advertising each one as capability version 1.0.0. setupJSBridge is the entry point:
 * it installs the ready listener, registers the built-in handlers, and these in turn add the
 * player handlers produced by ZZPlayerJSBridgeHandler. Handlers reply through JSBridgeCallback.
 * The user-info lookups run two MineService calls on a shared IO coroutine scope and reply on the
 * main thread, using a locally built snapshot when there is no token or a call fails.
 * buildUserInfoJson and getLocalUserSnapshot emit the same userInfo shape, so a page reads both
 * the same way.
 */
package com.lorbezo.ai.jsbridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.lorbezo.ai.jsbridge.player.ZZPlayerJSBridgeHandler
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.MineService
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.util.MMKVUtils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JSBridge utility class for integrating with WebView
 * Builds on top of ZZJSBridgeWebView's built-in protocol support
 */
object ZZJSBridgeUtils {
    private const val TAG = "ZZJSBridgeUtils"

    /**
     * SupervisorJob keeps one failing handler coroutine from cancelling the scope for later calls.
     * Nothing in this object ever cancels the scope, so it lasts as long as the process.
     */
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Setup JSBridge with WebView
     * This method sets up the bridge protocol and registers built-in handlers
     */
    fun setupJSBridge(
        webView: ZZJSBridgeWebView,
        context: Context,
        readyCallback: (() -> Unit)? = null
    ) {
        // Setup bridge ready listener
        webView.setBridgeReadyListener {
            Log.d(TAG, "JSBridge is ready")
            // The listener is installed before any handler is registered. When readyCallback is
            // null, readiness is only logged.
            readyCallback?.invoke()
        }

        // Register built-in methods
        registerBuiltinHandlers(webView, context)

        Log.d(TAG, "JSBridge setup completed")
    }

    /**
     * Register built-in handlers
     */
    private fun registerBuiltinHandlers(webView: ZZJSBridgeWebView, context: Context) {
        // Get system info
        webView.registerMethod("system.getSystemInfo", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                callback.onSuccess(getSystemInfo(context))
            }
        })

        // Get app info
        webView.registerMethod("app.getAppInfo", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                callback.onSuccess(getAppInfo(context))
            }
        })


        // Get device info
        webView.registerMethod("device.getDeviceInfo", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                callback.onSuccess(getDeviceInfo(context))
            }
        })

        // Get user info
        webView.registerMethod("getUserInfo", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                val token = SharedPrefTokenManager.getAccessToken()
                // With a null or empty token, the reply is immediate and on the calling thread:
                // the local snapshot, whose accessToken carries the same missing value.
                if (token.isNullOrEmpty()) {
                    callback.onSuccess(getLocalUserSnapshot(context))
                    return
                }

                // The user and VIP requests run one after the other on the IO scope. An exception
                // from either request, or from createService, sends the snapshot instead, so this
                // method never reports an error to the page.
                bridgeScope.launch {
                    try {
                        val mineService = NetworkClient.createService(MineService::class.java)
                        val userResp = mineService.getUserInfo()
                        val vipResp = mineService.getVipInfo()
                        val payload = buildUserInfoJson(userResp.data, vipResp.data, token)
                        // The callback always runs on the main thread, on both the success path
                        // and the fallback path.
                        withContext(Dispatchers.Main) {
                            callback.onSuccess(payload)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "getUserInfo failed, fallback to snapshot", e)
                        withContext(Dispatchers.Main) {
                            callback.onSuccess(getLocalUserSnapshot(context))
                        }
                    }
                }
            }
        })

        // Login: existing token -> return userInfo. Otherwise open login screen
        webView.registerMethod("login", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                val token = SharedPrefTokenManager.getAccessToken()
                if (!token.isNullOrEmpty()) {
                    // This is the same fetch-and-fallback as getUserInfo, except that the failure
                    // is not logged. A logged-in caller gets user info without any login screen.
                    bridgeScope.launch {
                        try {
                            val mineService = NetworkClient.createService(MineService::class.java)
                            val userResp = mineService.getUserInfo()
                            val vipResp = mineService.getVipInfo()
                            val payload = buildUserInfoJson(userResp.data, vipResp.data, token)
                            withContext(Dispatchers.Main) {
                                callback.onSuccess(payload)
                            }
                        } catch (_: Exception) {
                            withContext(Dispatchers.Main) {
                                callback.onSuccess(getLocalUserSnapshot(context))
                            }
                        }
                    }
                    return
                }

                // Not logged in: queue the callback and open the login screen.
                JSAuthEventManager.addPendingLoginCallback(callback)
                // The callback is queued before the flow check, so it is stored whether or not a
                // screen is started. LoginActivity launches only when tryBeginLoginFlow returns
                // true; otherwise the call only queues. Nothing in this file answers the queued
                // callback.
                if (JSAuthEventManager.tryBeginLoginFlow()) {
                    val ctx = webView.context
                    val it = Intent(ctx, LoginActivity::class.java)
                    // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                    // because there is no existing task to join.
                    if (ctx !is android.app.Activity) {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ctx.startActivity(it)
                }
            }
        })

        // Open scheme (weixin only)
        webView.registerMethod("openScheme", object : JSBridgeMethodHandler {
            override fun handle(params: JSONObject, callback: JSBridgeCallback) {
                handleOpenScheme(webView, params, callback)
            }
        })

        // Register capabilities
        webView.setCapability("system.getSystemInfo", "1.0.0")
        // Capability names must match the registerMethod names above, or pages see a method that
        // is advertised but unregistered, or registered but unadvertised.
        webView.setCapability("app.getAppInfo", "1.0.0")
        webView.setCapability("device.getDeviceInfo", "1.0.0")
        webView.setCapability("getUserInfo", "1.0.0")
        webView.setCapability("login", "1.0.0")
        webView.setCapability("openScheme", "1.0.0")

        // Register player-related methods
        registerPlayerHandlers(webView, context)
    }

    /**
     * Register player-related handlers.
     * Delegates to ZZPlayerJSBridgeHandler.
     */
    private fun registerPlayerHandlers(webView: ZZJSBridgeWebView, context: Context) {
        Log.d(TAG, "Registering player handlers")

        // Each call builds a new ZZPlayerJSBridgeHandler with the same context. createHandlers
        // yields method-name and handler pairs, and every pair is registered and advertised at
        // 1.0.0.
        val playerHandlers = ZZPlayerJSBridgeHandler(context).createHandlers()

        // Register all player handlers and set capabilities
        playerHandlers.forEach { (method, handler) ->
            webView.registerMethod(method, handler)
            webView.setCapability(method, "1.0.0")
            Log.d(TAG, "Registered player method: $method")
        }


        Log.d(TAG, "Player handlers registered successfully. Total: ${playerHandlers.size}")
    }

    /**
     * Get system information
     */
    fun getSystemInfo(context: Context): JSONObject {
        val displayMetrics = context.resources.displayMetrics
        val density = displayMetrics.density
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        return JSONObject().apply {
            put("platform", "android")
            put("system", "Android ${Build.VERSION.RELEASE}")
            put("version", Build.VERSION.RELEASE)
            put("SDKVersion", Build.VERSION.SDK_INT)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)

            // Screen info
            put("devicePixelRatio", density)
            // Sizes are physical pixels divided by density, then truncated. For example, 1080 px
            // at density 2.75 gives 392.7, reported as 392. The window values repeat the screen
            // values. The safe area carries only the status bar height, at the top.
            put("screenWidth", (screenWidth / density).toInt())
            put("screenHeight", (screenHeight / density).toInt())
            put("windowWidth", (screenWidth / density).toInt())
            put("windowHeight", (screenHeight / density).toInt())
            put("pixelRatio", density)
            put("statusBarHeight", getStatusBarHeight(context))
            put("safeArea", JSONObject().apply {
                put("top", getStatusBarHeight(context))
                put("bottom", 0)
                put("left", 0)
                put("right", 0)
            })

            // Locale info
            put("language", Locale.getDefault().language)
            put("locale", Locale.getDefault().toString())

            // Network type
            put("networkType", getNetworkType(context))

            // Timestamp
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Get application information
     */
    private fun getAppInfo(context: Context): JSONObject {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)

        return JSONObject().apply {
            put("appName", packageInfo.applicationInfo?.loadLabel(packageManager).toString())
            put("packageName", context.packageName)
            put("versionName", packageInfo.versionName)
            // longVersionCode is read on API 28 (P) and later. Older releases fall back to the
            // deprecated int versionCode.
            put("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            })
            put("targetSdkVersion", packageInfo.applicationInfo?.targetSdkVersion)
            put("minSdkVersion", packageInfo.applicationInfo?.minSdkVersion)
        }
    }

    /**
     * Get device information
     */
    private fun getDeviceInfo(context: Context): JSONObject {
        return JSONObject().apply {
            // Both deviceId and androidId read ANDROID_ID. deviceId turns a null or a thrown error
            // into "unknown", while androidId is stored exactly as returned. serial is always the
            // fixed text "unknown".
            put("deviceId", getDeviceId(context))
            put("manufacturer", Build.MANUFACTURER)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("product", Build.PRODUCT)
            put("device", Build.DEVICE)
            put("board", Build.BOARD)
            put("hardware", Build.HARDWARE)
            put("serial", "unknown")
            put("androidId", Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ))
        }
    }

    private fun handleOpenScheme(
        webView: ZZJSBridgeWebView,
        params: JSONObject,
        callback: JSBridgeCallback,
    ) {
        // optString returns an empty string for a missing url, so trim never sees null.
        // closeWebView defaults to false.
        val rawUrl = params.optString("url").trim()
        val closeWebView = params.optBoolean("closeWebView", false)
        val uri = if (rawUrl.isNotEmpty()) {
            try {
                Uri.parse(rawUrl)
            } catch (e: Exception) {
                null
            }
        } else null
        val scheme = uri?.scheme?.lowercase()

        // An empty url, a parse exception, or a URI with no scheme (such as a bare relative path)
        // all end here with the invalid-params error, before the allowlist check.
        if (rawUrl.isEmpty() || uri == null || scheme.isNullOrEmpty()) {
            callback.onError("-32602:invalid_params: url required")
            return
        }

        // Only schemes in ALLOWED_OPEN_SCHEMES get through. Any other scheme is rejected without
        // starting anything.
        if (scheme !in ALLOWED_OPEN_SCHEMES) {
            callback.onError("-32604:scheme_not_allowed: $scheme")
            return
        }

        // The launch is wrapped in a Runnable so it runs on the UI thread. Success is reported
        // only after startActivity returns. A missing target app gives cannot_open_scheme; any
        // other exception gives open_scheme_failed.
        val startOpen = Runnable {
            val context = webView.context
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    if (context !is android.app.Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                context.startActivity(intent)
                callback.onSuccess(
                    JSONObject().apply {
                        put("opened", true)
                        put("url", rawUrl)
                        put("closeWebView", closeWebView)
                    }
                )
                // When closeWebView is true and the host is an Activity, the host is finished 200
                // ms later via a post on the WebView. The finish is skipped if the activity is
                // already finishing.
                if (closeWebView && context is android.app.Activity) {
                    webView.postDelayed({
                        val activity = context as? android.app.Activity
                        if (activity != null && !activity.isFinishing) {
                            activity.finish()
                        }
                    }, 200)
                }
            } catch (e: android.content.ActivityNotFoundException) {
                Log.e(TAG, "openScheme cannot open: $scheme", e)
                callback.onError("-32603:cannot_open_scheme: $scheme")
            } catch (e: Exception) {
                Log.e(TAG, "openScheme failed: $scheme", e)
                callback.onError("-32603:open_scheme_failed: $scheme")
            }
        }

        val hostContext = webView.context
        if (hostContext is android.app.Activity) {
            // runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
            // queues it. Non-Activity hosts always post it to the WebView's queue.
            hostContext.runOnUiThread(startOpen)
        } else {
            webView.post(startOpen)
        }
    }

    /**
     * 允许打开的 scheme 白名单（仅微信）。新增项时务必同步评估安全影响。
     */
    private val ALLOWED_OPEN_SCHEMES: Set<String> = setOf(
        "weixin", // 微信
    )

    /**
     * Get device unique ID
     */
    private fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            androidId ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * 与 [buildUserInfoJson] 相同的 userInfo 形状，来自本地缓存 + MMKV（无 token 时 accessToken 为 null）。
     */
    fun getLocalUserSnapshot(context: Context): JSONObject {
        val token = SharedPrefTokenManager.getAccessToken()
        // The snapshot keeps buildUserInfoJson's shape, but with fixed values: not VIP, zero
        // counts, JSON-null expiry and empty profile strings. Only the token and the MMKV user_id
        // (default 0) vary.
        val userId = MMKVUtils.getInt("user_id", 0)
        val usedTimes = 0
        val remainingTimes = 0
        val expTime: Any = JSONObject.NULL
        val isVip = false

        val vipJson = JSONObject().apply {
            put("isVIP", isVip)
            put("times", remainingTimes)
            put("usedTimes", usedTimes)
            put("expirationTime", expTime)
        }

        return JSONObject().apply {
            // org.json's put with a null value removes the key. So with no stored token,
            // accessToken is simply absent from the result.
            put("accessToken", token)
            put("userId", userId)
            put("nickname", "")
            put("avatarUrl", "")
            put("sex", 0)
            put("phoneNumber", "")
            put("openid", "")
            put("vip", vipJson)
        }
    }

    internal fun buildUserInfoJson(
        user: com.lorbezo.ai.bean.User?,
        vip: com.lorbezo.ai.bean.VipInfo?,
        accessToken: String?,
    ): JSONObject {
        // Each profile field prefers the server User and falls back to the stored user_id or an
        // empty default, so a null user still yields a full object.
        val userId = user?.id ?: MMKVUtils.getInt("user_id", 0)
        // A missing nickname becomes "游客" only when no user id is known. For example, user null
        // and stored id 0 gives "游客", while stored id 42 gives "".
        val nickname = user?.nickname ?: if (userId != 0) "" else "游客"
        val avatarUrl = user?.avatar ?: ""
        val sex = user?.sex ?: 0
        val phoneNumber = user?.mobile ?: ""
        val usedTimes = vip?.usedTimes ?: 0L
        // times is widened to Long so that the remaining-minus-used subtraction below is done in
        // Long like usedTimes.
        val remainingTimes = vip?.times?.toLong() ?: 0L
        val expTime = vip?.expTime
        // No VIP data means not VIP, and any non-zero vipType means VIP. Otherwise the user counts
        // as VIP when times exceeds usedTimes or timesCount is positive. For example, times 10 and
        // usedTimes 10 gives false unless timesCount is above 0.
        val isVip = when {
            vip == null -> false
            (vip.vipType ?: 0) != 0 -> true
            else -> {
                val hasTimes = (remainingTimes - usedTimes) > 0L
                val timesCount = (vip.timesCount)
                hasTimes || timesCount > 0
            }
        }

        val vipJson = JSONObject().apply {
            put("isVIP", isVip)
            put("times", remainingTimes)
            put("usedTimes", usedTimes)
            // JSONObject.NULL keeps expirationTime present as JSON null, because a plain null
            // would drop the key.
            put("expirationTime", expTime ?: JSONObject.NULL)
        }

        return JSONObject().apply {
            // A null accessToken removes this key rather than writing JSON null.
            put("accessToken", accessToken)
            put("userId", userId)
            put("nickname", nickname)
            put("avatarUrl", avatarUrl)
            put("sex", sex)
            put("phoneNumber", phoneNumber)
            put("openid", "")
            put("vip", vipJson)
        }
    }
}
