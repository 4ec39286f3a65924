/*
 * Draws one effect option's label as 14sp text inside a composable.
 */
package com.lorbezo.ai.ui.cover

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class EffectOptionLabel(private val option: PersonFrontEffectOption) {
    @Composable
    operator fun invoke() {
        Text(text = option.label, fontSize = 14.sp)
    }
}
