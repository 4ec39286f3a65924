/*
 * A page of member detail entries, with the list and total both nullable.
 */
package com.lorbezo.ai.ui.vip.mymember

data class MemberDetailsData(
    val list: List<MemberDetailItem>?,
    val total: Int?
)
