package com.lorbezo.ai.ui.cover

/** 封面模板分页响应数据。 */
data class CoverPageResponse(
    val list: List<CoverTemplate>?,
    val total: Int
)
