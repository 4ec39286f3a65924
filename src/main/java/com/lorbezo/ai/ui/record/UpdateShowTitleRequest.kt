/*
 * Holds a log id together with the three title strings to update.
 */
package com.lorbezo.ai.ui.record

data class UpdateShowTitleRequest(
    val logId: Int,
    val title: String,
    val subTitle: String,
    val showTitle: String
)
