/*
 * Draws a short text label centered across the full available width, on a faint rounded pill with
 * small grey type.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AiChatTimeSeparator(
    text: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier gets fillMaxWidth, so the Box spans the row and Alignment.Center can
    // center the label; without it the pill would only hug its own width.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Background comes before padding, so the translucent black fill (alpha 0x14) also covers
        // the 10dp by 3dp inset around the text.
        Text(
            text = text,
            modifier = Modifier
                .background(Color(0x14000000), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = Color(0xFF9CA3AF),
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
