package com.lorbezo.ai.bean

/**
 * 数据库唯一数组
 * @param shootStatus 拍摄状态，默认1，0未拍摄，1已拍摄
 */
data class IDBean(
    val id: Int? = 0,
    val shootStatus: Int? = 1,
    val logId: Int? = 0
)
