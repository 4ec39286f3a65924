package com.lorbezo.ai.ui.cover

/** 封面模板详情请求体。 */
data class CoverDetailRequest(
    val id: Int
)
