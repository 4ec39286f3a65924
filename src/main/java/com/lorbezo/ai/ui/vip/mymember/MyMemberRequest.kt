/*
 * Paged request body shared by both member queries; defaults ask for page 1 of 20.
 */
package com.lorbezo.ai.ui.vip.mymember

data class MyMemberRequest(
    val platform: String = "android",
    val pageSize: Int = 20,
    val pageNo: Int = 1
)
