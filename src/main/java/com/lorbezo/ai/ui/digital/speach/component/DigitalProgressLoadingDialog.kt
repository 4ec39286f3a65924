/*
 * Shows a non-dismissable Compose Dialog with a percentage label, a linear bar and a message, all
 * driven by one progress value. The value is clamped before use so the label and the bar always
 * agree. When isVisible is false nothing is composed at all, which removes the dialog.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * 带进度的加载弹窗，进度为 0f..1f。返回键和点击外部都不能关闭，只能由调用方把 isVisible 置为 false。
 */
@Composable
fun DigitalProgressLoadingDialog(
    isVisible: Boolean,
    progress: Float,
    message: String
) {
    if (!isVisible) return
    // Out-of-range input is clamped: 1.3 shows 100% and a full bar, while -0.2 shows 0% and an
    // empty one.
    val safeProgress = progress.coerceIn(0f, 1f)

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .width(220.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xCC000000))
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The label rounds to the nearest whole percent, so 0.456 reads as 46%.
            Text(
                text = "${(safeProgress * 100).roundToInt()}%",
                color = Color.White,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The lambda form of progress reads the clamped value. The round stroke cap rounds
            // both ends of the bar.
            LinearProgressIndicator(
                progress = { safeProgress },
                modifier = Modifier
                    .width(180.dp)
                    .height(4.dp),
                color = Color(0xFF7514FF),
                trackColor = Color(0x33FFFFFF),
                strokeCap = StrokeCap.Round
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = message,
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}
