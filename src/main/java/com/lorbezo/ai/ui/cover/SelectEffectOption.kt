/*
 * Applies a chosen effect option: it writes the option's effect into shared state and then closes
 * the effect menu.
 */
package com.lorbezo.ai.ui.cover

import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect

class SelectEffectOption(
    private val currentEffectState: MutableState<CoverPortraitEffect>,
    private val option: PersonFrontEffectOption,
    private val effectMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing to MutableState makes composables that read it recompose with the new effect.
        currentEffectState.value = option.effect
        // Close the effect menu once an option is picked
        effectMenuExpanded.value = false
    }
}
