/*
 * A page of purchase records, with the list and total both nullable.
 */
package com.lorbezo.ai.ui.vip.mymember

data class MemberPurchaseRecordsData(
    val list: List<MemberPurchaseRecordItem>?,
    val total: Int?
)
