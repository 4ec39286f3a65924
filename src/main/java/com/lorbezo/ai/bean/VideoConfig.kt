/*
 * Holds one nullable video setting, the personal card's show time.
 */
package com.lorbezo.ai.bean

data class VideoConfig(
    val personalCardShowTime: Long?,
)
