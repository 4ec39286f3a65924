/*
 * One page of points records plus a total and the available points balance.
 */
package com.lorbezo.ai.ui.vip.mypoints

data class PointsDetailsData(
    val list: List<PointRecordItem>?,
    val total: Int?,
    val availablePoints: Int?, //可用积分 整数
)
