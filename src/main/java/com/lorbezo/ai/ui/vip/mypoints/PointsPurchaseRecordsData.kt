/*
 * One page of purchase records with a total, and both may be null.
 */
package com.lorbezo.ai.ui.vip.mypoints

data class PointsPurchaseRecordsData(
    val list: List<PurchaseRecordItem>?,
    val total: Int?,
)
