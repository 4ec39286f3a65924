/*
 * Pairs a display label with a CoverPortraitEffect value.
 */
package com.lorbezo.ai.ui.dev

import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect

data class EffectOption(
    val label: String,
    val effect: CoverPortraitEffect,
)
