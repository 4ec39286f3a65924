package com.lorbezo.ai.ui.cover

/** 封面模板分页请求体。 */
data class CoverPageRequest(
    val pageNum: Int,
    val pageSize: Int
)
