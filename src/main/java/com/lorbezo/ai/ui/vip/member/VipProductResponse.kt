/*
 * One VIP product entry; every field is nullable, so callers must handle missing values.
 */
package com.lorbezo.ai.ui.vip.member

data class VipProductResponse(
    val packageId: Int?,
    val id: String?,
    val productName: String?,
    val price: Long?,
    val days: Int?,
    val description: String?,
    val productType: String?,
    val pointNum: Int?
)
