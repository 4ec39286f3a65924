package com.lorbezo.ai.bean

import com.google.gson.Gson

/**
 * 分步查询状态响应体
 */
data class ApiResponse(val Output: String, val node_status: String?){

    // 解析 Output 中的数据（它本身就是一个 JSON 字符串）
    fun parseOutput(): VideoContent {
        // 使用 Gson 解析 Output
        return Gson().fromJson(Output, VideoContent::class.java)
    }
}
