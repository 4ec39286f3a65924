/*
 * Singleton that builds two HTTP stacks. A bare client with only event listening and logging backs
 * the AuthService that AuthInterceptor calls. The main client adds timeouts, a disk cache, and
 * auth, retry and cache-control interceptors. initialize must run before createService or
 * clearCache, because those read lateinit fields. Both Retrofit instances take their base URL from
 * the "api.base.url" system property, falling back to the release URL.
 */
package com.lorbezo.ai.network

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lorbezo.ai.login.AuthService
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.upload.NetworkPriorityEventListener
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络客户端单例类
 * 负责初始化和配置Retrofit、OkHttp客户端，并提供Service创建方法
 */
object NetworkClient {

    const val TAG = "NetworkClient"

    const val BASE_URL_DEBUG = "https://api-test.service.example/"

    /**
     * Fallback base URL whenever the "api.base.url" system property is unset.
     */
    const val BASE_URL_RELEASE = "https://api.service.example/"

    const val HOT_BASE_URL = "https://openspeech.bytedance.com"

    const val BASE_H5_URL_DEBUG = "https://h5-test.service.example/"

    const val BASE_H5_URL_RELEASE = "https://h5.service.example/"

    const val BASE_AGENT_URL = "https://agentsse.service.example/"

    // 缓存大小 (10MB)
    private const val CACHE_SIZE = 10 * 1024 * 1024L

    /**
     * Seconds, applied separately to the connect, read and write timeouts.
     */
    private const val TIMEOUT = 30L

    // JSON解析器实例
    val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()

    /**
     * All of these are set only by initialize; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tokenManager: TokenManager
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var loggingInterceptor: HttpLoggingInterceptor
    private lateinit var authApi: AuthService
    private lateinit var mContext: Context

    /**
     * The order matters. The logging interceptor must exist before either client adds it, and
     * mContext and authApi must be set before createOkHttpClient uses them.
     */
    fun initialize(context: Context) {
        // 初始化token管理器
        this.tokenManager = SharedPrefTokenManager

        //配置日志拦截器
        loggingInterceptor = HttpLoggingInterceptor { message  ->
            LogUtil.e(message )
        }
       // Full body logging is used only when the app is debuggable; otherwise nothing is logged.
       var  level =
            if (context.applicationInfo != null
                && context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            ) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        loggingInterceptor.level = level
        LogUtil.e("level--> $level")
        this.mContext = context

        // 创建不带鉴权拦截器的基础 Retrofit 实例，供 AuthInterceptor 使用
        authApi = createBasicRetrofit().create(AuthService::class.java)

        // 创建 OkHttpClient
        okHttpClient = createOkHttpClient(context)

        // 创建 Retrofit 实例
        retrofit = createRetrofit(okHttpClient)
    }


    /**
     * 创建API服务
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // The returned service sends every call through the authenticated, cached and retrying
        // client.
        return retrofit.create(serviceClass)
    }

    /**
     * 清理缓存
     */
    @Throws(IOException::class)
    fun clearCache() {
        // Removes every entry from the http_cache directory.
        okHttpClient.cache?.evictAll()
    }



    /**
     * 创建带有日志拦截器的基础 Retrofit 实例
     */
    private fun createBasicRetrofit(): Retrofit {
        // The client here has no auth interceptor, so AuthService requests made from inside
        // AuthInterceptor do not pass through it again.
        val builder = Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", BASE_URL_RELEASE))

        // 仅配置基础的 OkHttpClient（带有日志拦截器）
        val httpClient = OkHttpClient.Builder()
            .eventListenerFactory { NetworkPriorityEventListener() }
            .addInterceptor(loggingInterceptor)
            .build()

        return builder
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Application interceptors run in the order added: auth, then retry, then cache control.
     * Logging is a network interceptor, so it sees each network attempt.
     */
    private fun createOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .eventListenerFactory { NetworkPriorityEventListener() }
            .cache(createCache(context))
            .addInterceptor(AuthInterceptor(tokenManager, authApi))
            .addInterceptor(RetryInterceptor())
            .addInterceptor(CacheControlInterceptor(mContext))
            .addNetworkInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * 创建Retrofit实例
     */
    private fun createRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", BASE_URL_RELEASE))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * 创建缓存
     */
    private fun createCache(context: Context): Cache {
        // The cache lives under the app cache directory and is capped at 10 MB.
        val cacheDir = File(context.cacheDir, "http_cache")
        return Cache(cacheDir, CACHE_SIZE)
    }
}
