/*
 * Holds one entrance tile's type, drawable icon, title and subtitle.
 */
package com.lorbezo.ai.ui.digital.entrance

import androidx.annotation.DrawableRes

data class DigitalHumanEntranceItem(
    val type: DigitalHumanEntranceType,
    @DrawableRes val iconRes: Int,
    val title: String,
    val subtitle: String,
)
