/*
 * Holds one cover template's fields, all nullable, including its CoverConfig list.
 */
package com.lorbezo.ai.ui.cover

data class CoverTemplate(
    val id: Int?,
    val name: String?,
    val imgUrl: String?,
    val pagUrl: String?,
    val sort: Int?,
    val createTime: Long?,
    val configs: List<CoverConfig>?,
)
