/*
 * Search request with a required keyword; page number defaults to 0, page size to 15.
 */
package com.lorbezo.ai.bean

data class SearchBean(
    val pageNo: Int? = 0,
    val pageSize: Int? = 15,
    val keyword: String
)
