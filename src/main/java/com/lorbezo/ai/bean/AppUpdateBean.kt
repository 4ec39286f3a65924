/*
 * Holds three Int flags, a download URL and an empty-default remark.
 */
package com.lorbezo.ai.bean

data class AppUpdateBean(
    val needUpdate: Int,
    val showPopup: Int,
    val canUpdate: Int,
    val downloadUrl: String,
    val remark: String? = ""
)
