package com.lorbezo.ai.bean

// 执行工作流结果返回体
data class CozeJobReturnBean(
    val execute_id: String?,
    val output: String?,
    val execute_status: String,
    val error_code: String?,
    val error_message: String?,
    val connector_id: String?
)
