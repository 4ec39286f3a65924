/*
 * Keeps one composable lambda in an object property, so it is created once and reused. The lambda
 * serves as a RowScope content slot that draws a white, 16sp, semibold text label.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsInterestPreferencesActivityKt {
    var tryNowButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "立即体验",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
