/*
 * One purchase record with price, use counts and times; its expiry is derived from endTime.
 */
package com.lorbezo.ai.ui.vip.mymember

data class MemberPurchaseRecordItem(
    val id: Int?,
    val rewardName: String?,
    val price: Double?,
    val totalTimes: Int?,
    val remainingTimes: Int?,
    val createTime: Long?,
    val endTime: Long?
) {
    /**
     * True only when endTime is at least 1 and earlier than System.currentTimeMillis(), so endTime
     * must be in epoch milliseconds; null becomes 0, so a record with no end time or an end time
     * of 0 is never expired.
     */
    val isExpired: Boolean
        get() = (endTime ?: 0) in 1..<System.currentTimeMillis()
}
