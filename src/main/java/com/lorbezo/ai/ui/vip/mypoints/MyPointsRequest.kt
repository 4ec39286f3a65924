/*
 * Paged request body for both points endpoints, defaulting to page 1 of 20.
 */
package com.lorbezo.ai.ui.vip.mypoints

data class MyPointsRequest(
    val platform: String = "android",
    val pageSize: Int = 20,
    val pageNo: Int = 1
)
