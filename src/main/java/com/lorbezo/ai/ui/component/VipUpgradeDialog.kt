/*
 * Shows a centred modal dialog with a title, a message and a single pill button; every text can be
 * overridden and defaults to the membership prompt. Nothing is remembered here. When show is false
 * the function returns before composing the Dialog, so closing it depends on the caller setting
 * show to false after onDismiss or onUnlock. The button does not call onDismiss itself, so a
 * caller that wants the dialog to close on unlock must also clear show inside onUnlock.
 */
package com.lorbezo.ai.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.compose.themePurple

/**
 * 会员升级弹窗：功能仅对会员开放时提示开通会员。
 *
 * The caller decides visibility through show; onDismiss runs only for back presses and outside
 * taps that the two flags allow, and onUnlock when the button is tapped.
 */
@Composable
fun VipUpgradeDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onUnlock: () -> Unit,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    title: String = "开通会员",
    message: String = "AI智能体为会员专属功能，开通会员后即可使用",
    unlockText: String = "立即开通",
) {
    // Returning early leaves the Dialog out of composition, so its window goes away on the first
    // recomposition after show becomes false.
    if (!show) return

    // 80% of the screen width, like ConfirmDialog.
    val dialogWidth = LocalConfiguration.current.screenWidthDp.dp * 0.8f

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        // The card's width is set explicitly from the screen width, and its height follows the
        // content. For example, a screen 360dp wide gives a card 288dp wide.
        Box(
            modifier = Modifier
                .width(dialogWidth)
                .wrapContentHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title and message both span the full width with centred alignment, so long
                // strings wrap centred inside their side padding instead of hugging one edge.
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 12.dp),
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
                    color = Color(0xFF888DA1),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                // The outer bottom padding comes before clip and background, so it spaces the
                // button from the card's edge without being tinted. The inner padding after the
                // click handler enlarges both the purple pill and its tap area around the text.
                Text(
                    text = unlockText,
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(themePurple)
                        .clickableNoIndication { onUnlock() }
                        .padding(horizontal = 48.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
