/*
 * Paging parameters, where page size defaults to 20 and category ids default to an empty string.
 */
package com.lorbezo.ai.bean

data class Material(
    val pageNo: Int,
    val pageSize: Int? = 20,
    val categoryIds: String? = ""
)
