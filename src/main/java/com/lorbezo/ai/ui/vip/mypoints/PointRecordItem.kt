/*
 * One entry of a points history, and any of its fields may be null.
 */
package com.lorbezo.ai.ui.vip.mypoints

data class PointRecordItem(
    val id: Int?,
    val points: Int?,
    val operateType: Int?,
    val remark: String?,
    val createTime: Long?,
)
