/*
 * Subcategory linked to a parent by parentId; isSelected is mutable and starts false.
 */
package com.lorbezo.ai.bean

data class SubCategory(
    val id: Int,
    val name: String?,
    val parentId: Int,
    val picUrl: String?,
    var isSelected: Boolean = false // 默认未选中
)
