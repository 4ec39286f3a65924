/*
 * Bundles platform and version strings with an Int isDebug flag.
 */
package com.lorbezo.ai.bean

data class CheckUpdate(
    val platform: String,
    val version: String,
    val isDebug: Int,

)
