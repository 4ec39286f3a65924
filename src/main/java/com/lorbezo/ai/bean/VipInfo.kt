package com.lorbezo.ai.bean

/**
 * Every field except timesCount and times is nullable, so readers must handle absent values.
 */
data class VipInfo(
    val vipType: String?,
    val expTime: Long?,
    val timesCount: Int,
    val times: Int,
    val usedTimes: Long?,
    val isExpired: Int?,
    val freeExpireTime: Long?,
    val freeUserIsExpired: Int?,
    val superVip: SuperVip?,
    val pointCount: Int?, // 总图币
    val usedPoint: Int?    // 已用图币
)
