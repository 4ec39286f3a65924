/*
 * Shows a settings screen where the user picks between no watermark and an AI watermark for
 * digital-human output. The activity hosts `WatermarkScreen`, which reads `selectedType` and
 * `errorMessage` from `WatermarkViewModel` and sends each tap to `model.selectWatermark`. Errors
 * show once as a toast and are then cleared on the model. While `NONE` is selected, an agreement
 * notice appears, and tapping it opens `WebActivity` with a page address and title.
 */
package com.lorbezo.ai.ui.watermark

import android.content.Intent
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.home.WebActivity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

class WatermarkActivity : BaseComposeActivity() {
    /**
     * `viewModels()` ties the model to this activity's lifetime, so the selection survives
     * configuration changes such as rotation.
     */
    private val viewModel: WatermarkViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            // The status bar height from the base class becomes top padding on the screen, so the
            // toolbar is drawn below the status bar.
            WatermarkScreen(
                statusBarPadding = getStatusBarPadding(),
                model = viewModel,
                onBackClick = { finish() },
                onAgreementClick = {
                    startActivity(
                        Intent(this, WebActivity::class.java).apply {
                            // The page address and its title are passed as extras under the keys
                            // "url" and "title".
                            putExtra("url", "http://agreement-host.example/app/agreement_user.html")
                            putExtra("title", "用户协议")
                        }
                    )
                }
            )
        }
    }
}

@Composable
private fun WatermarkScreen(
    statusBarPadding: Dp,
    model: WatermarkViewModel,
    onBackClick: () -> Unit,
    onAgreementClick: () -> Unit,
) {
    // `collectAsState` recomposes the screen on every emission. `selectedType` decides which
    // option is checked and whether the agreement notice shows.
    val selectedType by model.selectedType.collectAsState()
    val errorMessage by model.errorMessage.collectAsState()
    val context = LocalContext.current

    // 显示错误提示
    LaunchedEffect(errorMessage) {
        // It is copied into a local because a `by`-delegated property cannot be smart-cast after
        // the null check.
        val message = errorMessage
        if (!message.isNullOrBlank()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            model.clearError()
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(top = statusBarPadding)
    ) {
        Toolbar(
            title = "数字人水印设置",
            onBackClick = onBackClick,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(12.dp))

        // Each option compares the same `selectedType` against its own type, so at most one option
        // is checked at a time.
        WatermarkOption(
            title = "无水印",
            selected = selectedType == WatermarkType.NONE,
            onClick = { model.selectWatermark(WatermarkType.NONE) }
        )

        Spacer(Modifier.height(8.dp))

        WatermarkOption(
            title = "使用AI水印",
            selected = selectedType == WatermarkType.AI,
            onClick = { model.selectWatermark(WatermarkType.AI) }
        )

        // The agreement notice exists only while `NONE` is selected. Choosing `AI` removes it from
        // the layout.
        if (selectedType == WatermarkType.NONE) {
            Spacer(Modifier.height(16.dp))
            AgreementTip(
                onAgreementClick = onAgreementClick,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
        }
    }
}

/**
 * Draws one selectable row with a round indicator followed by a label. The caller owns the
 * selection state, and the row only reports taps through `onClick`.
 */
@Composable
private fun WatermarkOption(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(4.dp)
    val selectedColor = Color(0xFF7514FF)
    val unselectedBorder = Color(0xFFBEC3D1)
    val labelColor = Color(0xFF1B243E)
    val horizontalPadding = 12.dp
    val contentPadding = 16.dp

    // Modifier order matters here. The outer padding comes first, so the margin sits outside the
    // border. Clipping before the click handler limits touches to the rounded shape. The height is
    // set before the inner padding, so the row stays 44dp tall and the inner padding only shifts
    // the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .clip(shape)
            .border(1.dp, Color(0xFFF5F6F9), shape)
            .clickableNoIndication { onClick() }
            .height(44.dp)
            .padding(horizontal = contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When selected, the circle is filled with `selectedColor` and holds a check mark.
        // Otherwise it is white with a 1.5dp outline.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .then(
                    if (selected) {
                        Modifier.background(selectedColor)
                    } else {
                        Modifier
                            .background(Color.White)
                            .border(1.5.dp, unselectedBorder, CircleShape)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(horizontalPadding)
                )
            }
        }
        Text(
            text = title,
            color = labelColor,
            fontSize = 14.sp,
            modifier = Modifier.padding(start = horizontalPadding)
        )
    }
}

/**
 * The click handler sits on the enclosing `Box`, so a tap anywhere on the sentence opens the
 * agreement, not only on the underlined title.
 */
@Composable
private fun AgreementTip(
    onAgreementClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val baseColor = Color(0xFF4D5466)
    val linkColor = Color(0xFF7514FF)

    Box(
        modifier = modifier
            .clickableNoIndication { onAgreementClick() },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = buildAnnotatedString {
                append("选择无水印即代表确认")
                withStyle(
                    SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append("《用户协议》")
                }
                append("中「生成合成内容标识」部分")
            },
            color = baseColor,
            fontSize = 13.sp
        )
    }
}
