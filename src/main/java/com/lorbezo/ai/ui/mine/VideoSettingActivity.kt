/*
 * Renders a video settings screen in Compose. The activity observes uiState from
 * VideoSettingViewModel, asks the view model to sync once when the content first composes, and
 * passes that state and a set of callbacks to a stateless screen. The screen stacks two navigation
 * rows that open other activities and three switch rows. The two auto-save switches take their
 * value and a shared lock from uiState and send changes back to the view model. The
 * noise-reduction switch keeps its own local state and writes straight to NoiseReductionSettings.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.watermark.WatermarkActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.util.NoiseReductionSettings

class VideoSettingActivity : BaseComposeActivity() {

    /**
     * Created by viewModels(), so it is scoped to this activity and survives configuration
     * changes.
     */
    private val viewModel: VideoSettingViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            val statusBarPadding = getStatusBarPadding()
            // Collects only while the lifecycle is at least STARTED, and each new value triggers
            // recomposition.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            // Keyed on a constant, this runs once each time the content enters composition, not on
            // every recomposition. An activity recreation starts a new composition, so it runs
            // again then.
            LaunchedEffect(Unit) {
                viewModel.syncOnEnter()
            }
            // The auto-save callbacks are method references to the view model. The screen never
            // changes uiState itself, so a toggle only looks changed once the view model emits new
            // state.
            VideoSettingScreen(
                statusBarPadding = statusBarPadding,
                uiState = uiState,
                onBackClick = { finish() },
                onPersonCardClick = {
                    startActivity(Intent(this, PersonCardActivity::class.java))
                },
                onWatermarkClick = {
                    startActivity(Intent(this, WatermarkActivity::class.java))
                },
                onRecordVideoAutoSaveChange = viewModel::setRecordVideoAutoSave,
                onComposeVideoAutoSaveChange = viewModel::setComposeVideoAutoSave,
            )
        }
    }
}

@Composable
private fun VideoSettingScreen(
    statusBarPadding: Dp,
    uiState: VideoSettingUiState,
    onBackClick: () -> Unit,
    onPersonCardClick: () -> Unit,
    onWatermarkClick: () -> Unit,
    onRecordVideoAutoSaveChange: (Boolean) -> Unit,
    onComposeVideoAutoSaveChange: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The status bar inset is applied as top padding inside the white box. The white fills the
        // area behind the status bar, and the toolbar sits below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(top = statusBarPadding),
            contentAlignment = Alignment.TopStart
        ) {
            Toolbar(title = "视频设置", onBackClick = onBackClick, modifier = Modifier.fillMaxWidth())
        }
        Spacer(modifier = Modifier.height(12.dp))
        SettingRow(
            iconRes = R.mipmap.mine_business_card,
            title = "个人名片",
            trailingText = "视频展示",
            onClick = onPersonCardClick
        )
        Spacer(modifier = Modifier.height(12.dp))
        SettingRow(
            iconRes = R.mipmap.mine_menu_digital_human_watermark,
            title = "数字人水印设置",
            trailingText = null,
            onClick = onWatermarkClick
        )
        Spacer(modifier = Modifier.height(12.dp))
        // This row takes nothing from uiState and is never locked.
        NoiseReductionSwitchRow()
        Spacer(modifier = Modifier.height(12.dp))
        // Both auto-save rows read the same uiState.autoSaveLocked, so that one flag locks or
        // unlocks both of them together.
        SwitchSettingRow(
            iconRes = R.mipmap.mine_menu_shoot_video_auto_save,
            title = "拍摄视频自动保存到相册",
            enabled = uiState.recordVideoAutoSave,
            onEnabledChange = onRecordVideoAutoSaveChange,
            locked = uiState.autoSaveLocked
        )
        Spacer(modifier = Modifier.height(12.dp))
        SwitchSettingRow(
            iconRes = R.mipmap.mine_menu_compose_video_auto_save,
            title = "合成视频自动保存到相册",
            enabled = uiState.composeVideoAutoSave,
            onEnabledChange = onComposeVideoAutoSaveChange,
            locked = uiState.autoSaveLocked
        )
    }
}

@Composable
private fun NoiseReductionSwitchRow() {
    // remember reads the stored setting only on first composition. A change made elsewhere shows
    // up only after this row leaves and re-enters composition.
    var enabled by remember { mutableStateOf(NoiseReductionSettings.isEnabled()) }
    SwitchSettingRow(
        iconRes = R.mipmap.mine_menu_noise_reduction,
        title = "拍摄声音降噪",
        enabled = enabled,
        onEnabledChange = {
            enabled = it
            NoiseReductionSettings.setEnabled(it)
        }
    )
}

/**
 * Stateless: the caller owns the value and must feed the new value back through enabled, or the
 * switch will not change.
 */
@Composable
private fun SwitchSettingRow(
    iconRes: Int,
    title: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    locked: Boolean = false
) {
    // Modifier order matters here. The first 12dp padding comes before clip and background, so it
    // acts as an outer margin. The 20dp padding after height insets the content inside the 48dp
    // white card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .height(48.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Text(
            text = title,
            color = Color(0xFF1B243E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 12.dp)
        )
        // The weighted spacer takes the leftover width and pushes the switch to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        // The visible state is enabled && !locked, so a locked row always shows off. For example,
        // enabled=true and locked=true gives the off image, the off description, alpha 0.5 and no
        // click handling. A click passes !enabled, so it flips whatever value the caller supplied.
        Image(
            painter = painterResource(
                if (enabled && !locked) R.mipmap.btn_swtich_on else R.mipmap.btn_swtich_close
            ),
            contentDescription = if (enabled && !locked) "已开启" else "已关闭",
            modifier = Modifier
                .size(width = 40.dp, height = 22.dp)
                .clickableNoIndication(enabled = !locked) { onEnabledChange(!enabled) },
            alpha = if (locked) 0.5f else 1f
        )
    }
}

/**
 * The click handler comes after the outer padding and clip, so the touch area covers the whole
 * white card, including its inner padding, but not the 12dp margin.
 */
@Composable
private fun SettingRow(
    iconRes: Int,
    title: String,
    trailingText: String?,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White)
            .clickableNoIndication(onClick = onClick)
            .height(48.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Text(
            text = title,
            color = Color(0xFF1B243E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 12.dp)
        )
        Spacer(Modifier.weight(1f))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // The safe call plus the == true check hides the trailing text when it is null, empty
            // or whitespace only.
            if (trailingText?.isNotBlank() == true) {
                Text(
                    text = trailingText,
                    color = Color(0xFF1B243E).copy(alpha = 0.45f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(end = 12.dp)
                )
            }
            // The arrow is drawn whether or not trailing text is shown.
            Box(contentAlignment = Alignment.TopStart) {
                Image(
                    painter = painterResource(id = R.mipmap.mine_right_arrow),
                    contentDescription = null
                )
            }
        }
    }
}
