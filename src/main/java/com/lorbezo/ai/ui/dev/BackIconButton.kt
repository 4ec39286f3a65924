/*
 * Composable back-arrow button that calls the supplied onBack lambda when tapped. It is built once
 * with the callback and then called like a function inside a composable.
 */
package com.lorbezo.ai.ui.dev

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackIconButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") },
        )
    }
}
