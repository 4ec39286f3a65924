/*
 * Pairs a display label with one PersonFront portrait effect variant.
 */
package com.lorbezo.ai.ui.cover

import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect

data class PersonFrontEffectOption(
    val label: String,
    val effect: CoverPortraitEffect.PersonFront
)
