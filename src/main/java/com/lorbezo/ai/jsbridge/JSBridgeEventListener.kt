package com.lorbezo.ai.jsbridge

import org.json.JSONObject

/**
 * JSBridge 事件监听器
 */
interface JSBridgeEventListener {
    /**
     * 事件回调方法
     * @param data 事件数据
     */
    fun onEvent(data: JSONObject)
}
