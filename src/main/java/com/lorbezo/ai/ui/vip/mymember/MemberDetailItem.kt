/*
 * One member detail entry; every field may be null.
 */
package com.lorbezo.ai.ui.vip.mymember

data class MemberDetailItem(
    val id: Int?,
    val times: Int?,
    val operateType: Int?,
    val remark: String?,
    val createTime: Long?
)
