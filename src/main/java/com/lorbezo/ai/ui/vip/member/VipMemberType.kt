/*
 * Maps VIP tiers to value and product-type strings, looked up case-insensitively from either.
 */
package com.lorbezo.ai.ui.vip.member

enum class VipMemberType(val value: String, val productType: String) {
    BASIC("basic", "vip1"),
    ADVANCED("advanced", "vip2"),
    SUPER("super", "vip3"),
    ;

    companion object {
        /**
         * Null or unknown input yields BASIC, whereas fromProductType returns null.
         */
        fun fromValue(value: String?): VipMemberType =
            values().firstOrNull { it.value.equals(value, true) } ?: BASIC

        fun fromProductType(value: String?): VipMemberType? =
            values().firstOrNull { it.productType.equals(value, true) }
    }
}
