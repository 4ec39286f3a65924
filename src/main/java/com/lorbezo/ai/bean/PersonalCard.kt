/*
 * Card fields with defaults: honors is an empty list, the video switch is 1, and the title show
 * time is null.
 */
package com.lorbezo.ai.bean

data class PersonalCard(
    var position: String? = "",
    var name: String? = "",
    var honors: List<String>? = emptyList(),
    var videoShowSwitch: Int? = 1,
    val videoShowWithinSec: Long? = 0,
    val titleShowWithinSec: Long? = null
)
