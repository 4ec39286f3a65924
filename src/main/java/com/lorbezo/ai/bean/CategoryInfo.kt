/*
 * Holds a category's id, name and icon, all as nullable strings.
 */
package com.lorbezo.ai.bean

data class CategoryInfo(
    val categoryId: String?,
    val categoryName: String?,
    val icon: String?
)
