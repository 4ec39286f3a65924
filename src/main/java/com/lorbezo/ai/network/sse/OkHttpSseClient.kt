/*
 * Opens server-sent-event streams with OkHttp and relays each stream event to an SseCallback. The
 * map-based connect builds a Request and delegates to the Request-based connect. That overload
 * creates an EventSource whose listener logs each event and forwards it unchanged. Callers close
 * the stream through the returned EventSource.
 */
package com.lorbezo.ai.network.sse

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * 通用 SSE 客户端，基于 okhttp-sse。
 */
class OkHttpSseClient(
    private val client: OkHttpClient = defaultClient()
) {

    /**
     * 建立 SSE 长连接。
     *
     * @param url 请求地址
     * @param method HTTP 方法，默认 POST
     * @param headers 请求头
     * @param body 请求体（POST 时使用）
     * @param contentType Content-Type，默认 application/json
     * @param callback 事件回调
     * @return EventSource，可用于关闭连接
     */
    fun connect(
        url: String,
        method: String = "POST",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        contentType: String = "application/json; charset=utf-8",
        callback: SseCallback
    ): EventSource {
        val requestBuilder = Request.Builder().url(url)
        headers.forEach { (k, v) -> requestBuilder.addHeader(k, v) }

        // The method is upper-cased, and any method other than GET gets a body; a null body is
        // sent as an empty one with the given content type.
        val request = when (method.uppercase()) {
            "GET" -> requestBuilder.get().build()
            else -> requestBuilder
                .method(method.uppercase(), body.orEmpty().toRequestBody(contentType.toMediaType()))
                .build()
        }

        return connect(request, callback)
    }

    /**
     * 使用自定义 Request 建立 SSE 连接。
     */
    fun connect(
        request: Request,
        callback: SseCallback
    ): EventSource {
        Log.d(TAG, "[SSE] connect url=${request.url}")
        // A new factory is made per call, but it wraps the injected client, so all streams share
        // its timeouts and connection pool.
        val factory = EventSources.createFactory(client)
        return factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                Log.d(TAG, "[SSE] onOpen code=${response.code}")
                callback.onOpen(response)
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                Log.d(TAG, "[SSE] onEvent id=$id type=$type data=$data")
                callback.onEvent(id, type, data)
            }

            override fun onClosed(eventSource: EventSource) {
                Log.d(TAG, "[SSE] onClosed")
                // Reached when the stream ends normally; errors arrive through onFailure instead.
                callback.onClosed()
            }

            override fun onFailure(
                eventSource: EventSource,
                t: Throwable?,
                response: Response?
            ) {
                Log.e(TAG, "[SSE] onFailure code=${response?.code} error=${t?.message}", t)
                // Both the throwable and the response can be null; they are passed through as
                // given.
                callback.onFailure(t, response)
            }
        })
    }

    companion object {
        private const val TAG = "AiChatSSE"

        /**
         * A read timeout of 0 disables it, so a stream may stay silent indefinitely. Connect and
         * write each allow up to 300 seconds.
         */
        fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS) // SSE 需要长连接
                .writeTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
