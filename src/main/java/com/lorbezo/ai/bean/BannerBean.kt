/*
 * Pairs a nullable picture URL with a nullable link URL.
 */
package com.lorbezo.ai.bean

data class BannerBean(
    val picUrl: String?,
    val url: String?
)
