package com.lorbezo.ai.ui.digital.speach.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Keeping the lambda in an object gives all callers one shared instance instead of a new one per
 * composition.
 */
internal object DigitalAudioRecorderUiSingletons {
    // Shared composable lambda that shows the current text in black at 14sp.
    private val currentTextBlock: @Composable (String) -> Unit = { current: String ->
        Text(
            text = current,
            color = Color(0xFF000000),
            fontSize = 14.sp
        )
    }

    var currentTextContent: @Composable (String) -> Unit = currentTextBlock
}
