/*
 * Handles one bridge method: it takes JSON parameters and reports the outcome through a
 * JSBridgeCallback; a lambda can implement it.
 */
package com.lorbezo.ai.jsbridge

import android.content.pm.PackageManager
import org.json.JSONException
import org.json.JSONObject

/**
 * JSBridge 方法处理器接口
 * 用于注册和处理自定义 JSBridge 方法
 */
fun interface JSBridgeMethodHandler {
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun handle(params: JSONObject, callback: JSBridgeCallback)
}
