/*
 * Sits in the OkHttp interceptor chain. When the device reports no network, it rewrites GET
 * requests to FORCE_CACHE. Other methods, and any request made while online, pass through
 * unchanged.
 */
package com.lorbezo.ai.network

import android.content.Context
import com.lorbezo.ai.util.NetworkUtil
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 无网络时让 GET 请求只读 OkHttp 缓存（缓存里没有时得到 504），有网络时照常请求。
 */
class CacheControlInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method == "GET" && !NetworkUtil.isNetworkAvailable(context)) {
            return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
        }
        return chain.proceed(request)
    }
}
