package com.lorbezo.ai.bean

/**
 * 年龄阶段选项
 */
data class AgeOption(
    val id: String?,
    val showText: String?
)
