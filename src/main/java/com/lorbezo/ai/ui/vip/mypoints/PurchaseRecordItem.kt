package com.lorbezo.ai.ui.vip.mypoints

/**
 * isExpired reads endTime as epoch milliseconds, compared against the device clock.
 */
data class PurchaseRecordItem(
    val id: Int?,
    val rewardName: String?,
    val price: Double?,
    val totalPoints: Int?,
    val remainingPoints: Int?,
    val createTime: Long?,
    val endTime: Long?,
) {
    // A missing or zero end time never expires
    val isExpired: Boolean
        get() = (endTime ?: 0L) in 1..<System.currentTimeMillis()
}
