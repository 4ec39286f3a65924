package com.lorbezo.ai.ui.digital.entrance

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * 数字人入口页：上方是“口播数字人”大卡片，下方是 H5 功能菜单（AI短剧、AI个人宣传片）。
 * 菜单卡片跟随远程开关 agentFeaturesEnabled 显示；页面不活跃（切走、暂停）时不响应点击。
 */
@Composable
fun DigitalHumanEntranceScreen(
    viewModel: DigitalHumanEntranceViewModel,
    isPageActive: Boolean,
    agentFeaturesEnabled: Boolean,
    listener: (DigitalHumanEntranceType) -> Unit,
) {
    val pageActive by rememberUpdatedState(isPageActive)
    val onItemClick: (DigitalHumanEntranceType) -> Unit = { type ->
        if (pageActive) listener(type)
    }
    val mainItem = viewModel.entranceItems.firstOrNull { it.type == DigitalHumanEntranceType.DIGITAL_HUMAN }
    val menuItems = if (agentFeaturesEnabled) {
        viewModel.entranceItems.filter { it.type != DigitalHumanEntranceType.DIGITAL_HUMAN }
    } else {
        emptyList()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF6D14E0), Color(0xFFC4A7FF), bgColor))
                )
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
        ) {
            Text(
                text = "数字人",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 12.dp)
            )
            mainItem?.let { item ->
                EntranceMainCard(item = item, onClick = { onItemClick(item.type) })
            }
            if (menuItems.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    menuItems.forEach { item ->
                        EntranceMenuCard(
                            item = item,
                            modifier = Modifier.weight(1f),
                            onClick = { onItemClick(item.type) }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun EntranceMainCard(
    item: DigitalHumanEntranceItem,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickableNoIndication(onClick = onClick)
    ) {
        Image(
            painter = painterResource(id = item.iconRes),
            contentDescription = item.title,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text(
                text = item.title,
                color = Color(0xFF111B43),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.subtitle,
                color = Color(0xFF888DA1),
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun EntranceMenuCard(
    item: DigitalHumanEntranceItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickableNoIndication(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = item.iconRes),
            contentDescription = item.title,
            modifier = Modifier.size(40.dp)
        )
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(
                text = item.title,
                color = Color(0xFF111B43),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = item.subtitle,
                color = Color(0xFF888DA1),
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}
