package com.lorbezo.ai.ui.customscript

/**
 * 自定义台词新增/编辑请求体：新增时 id 为 null，编辑时为脚本 id。
 */
data class CreateUserScriptRequest(
    val id: Int?,
    val title: String,
    val subTitle: String,
    val content: String
)
