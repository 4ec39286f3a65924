package com.lorbezo.ai.jsbridge

import org.json.JSONObject

/**
 * JSBridge 回调接口
 */
interface JSBridgeCallback {
    /**
     * 成功回调
     */
    fun onSuccess(result: JSONObject)
    
    /**
     * 失败回调
     */
    fun onError(error: String)
}
