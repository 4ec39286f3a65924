package com.lorbezo.ai.bean

/**
 * 客户类型数据类
 */
data class CustomerCategory(
    val name: String? = null,       // 对外显示的客户类型文字
    val mainId: Int? = null,        // 主id
    val allIds: List<Int>? = null    // 包含的id
)
