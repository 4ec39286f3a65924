/*
 * Draws plain message text in the given colour at 16sp with a 24sp line height; both the text and
 * unsupported renderers here draw through it.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun AiChatTextMessage(
    text: String,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = textColor,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )
}
