/*
 * Shows a full-screen modal consent sheet for the digital-human feature. It draws a dimmed
 * backdrop with a white panel anchored to the bottom, holding a title bar, scrollable terms text
 * and a disagree/agree button pair. The dialog only reports taps through its callbacks and keeps
 * no state beyond the scroll position, so removing it is up to the caller. Back presses and taps
 * outside the panel do nothing, so the sheet can be left only through the close icon or one of the
 * two buttons.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

@Composable
fun DigitalAgreementDialog(
    onDismiss: () -> Unit,
    onDisagreeClick: () -> Unit = onDismiss,
    onAgreeClick: () -> Unit = onDismiss
) {
    // Caps the terms area at 62% of the screen height in dp. For example, an 800dp-tall screen
    // gives 496dp, and longer text scrolls inside that limit instead of pushing the buttons off
    // screen.
    val maxListHeight = LocalConfiguration.current.screenHeightDp.dp * 0.62f

    // Swallow back presses while the dialog is shown
    BackHandler {}

    // The scrim is 60% black, and its empty click handler takes every tap outside the panel, so
    // nothing behind reacts and the dialog stays open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickableNoIndication {}
    ) {
        // The panel has rounded top corners only, and its own empty click handler keeps taps on
        // its blank areas from reaching the scrim.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .wrapContentHeight()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color.White)
                .padding(horizontal = 12.dp)
                .clickableNoIndication {}
        ) {
            // The header is a fixed 58dp box: the title sits centered and the close icon is
            // aligned to the end, so both share one line without a Row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "数字人使用须知",
                    color = Color(0xFF000000),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The close icon fires onDisagreeClick, so closing counts as refusing. An
                // Unspecified tint keeps the resource's own colors.
                Icon(
                    painter = painterResource(id = digitalAgreementResId("nav_icon_close")),
                    contentDescription = "关闭",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickableNoIndication(onClick = onDisagreeClick),
                    tint = Color.Unspecified
                )
            }

            // Because heightIn sets only a maximum, short text wraps to its own height, while text
            // taller than maxListHeight scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxListHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp)
            ) {
                // The terms are one hard-coded string, with sections separated by newlines.
                Text(
                    text = "尊敬的用户：使用 “做到” 数字人功能前，请您仔细阅读本须知，点击 “同意” 即视为您已充分知悉并自愿接受全部条款。\n" +
                        "一、权利归属\n" +
                        "您承诺对上传的人物肖像、声音等拥有完整合法权益，未侵犯第三方权利。若因您的侵权行为导致 “做到” 受损，您需独立承担全部法律责任并赔偿损失。\n" +
                        "二、授权说明\n" +
                        "您授权 “做到” 使用您上传的肖像和声音，用于数字人训练、优化、视频制作及衍生服务。\n" +
                        "授权期限：自您确认起至停止使用该功能止，终止后 “做到” 将合理删除或匿名化处理您的内容。\n" +
                        "授权性质：非独占、可转授权许可。\n" +
                        "三、合规承诺\n" +
                        "您承诺使用本功能时严格遵守法律法规，不从事违法或损害他人权益的行为。若您违反承诺导致 “做到” 受损，“做到” 有权终止服务并追究您的法律责任。\n" +
                        "四、其他\n" +
                        "“做到” 可修订本须知并通知您，您继续使用即视为接受修订；若不接受，请停止使用。\n" +
                        "确认后本须知即刻生效。",
                    color = Color(0xFF000000),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }

            // Each button takes weight 1f, giving two equal-width halves with a 12dp gap, placed
            // 20dp below the terms.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF5F6F9))
                        .clickableNoIndication(onClick = onDisagreeClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "不同意",
                        color = Color(0xFF111B43),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF7514FF))
                        .clickableNoIndication {
                            onAgreeClick()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "同意",
                        color = Color(0xFFFFFFFF),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Leaves 24dp of white panel below the buttons.
            Spacer(modifier = Modifier.height(24.dp).fillMaxWidth())
        }
    }
}

// Resolves a resource by name, preferring mipmap over drawable
@Composable
private fun digitalAgreementResId(name: String): Int {
    val context = LocalContext.current
    // getIdentifier returns 0 when the name has no match of that type in this app's package, which
    // is the value the fallback tests.
    val id = context.resources.getIdentifier(name, "mipmap", context.packageName)
    return if (id != 0) id else context.resources.getIdentifier(name, "drawable", context.packageName)
}
