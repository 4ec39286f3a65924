/*
 * Top-level category with optional subcategories; only isSelected is mutable and it defaults to
 * false.
 */
package com.lorbezo.ai.bean

data class PrimaryCategory(
    val id: Int,
    val name: String?,
    val picUrl: String?,
    val children: List<SubCategory>?,
    var isSelected: Boolean = false // 用于 UI 状态管理

) {
}
