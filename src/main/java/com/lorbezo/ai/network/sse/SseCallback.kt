/*
 * Receives SSE lifecycle events; every method has an empty default, so implementers override only
 * what they need.
 */
package com.lorbezo.ai.network.sse

import okhttp3.Response

/**
 * SSE 回调接口
 */
interface SseCallback {
    fun onOpen(response: Response) {}
    fun onEvent(id: String?, type: String?, data: String) {}
    fun onClosed() {}
    fun onFailure(t: Throwable?, response: Response?) {}
}
