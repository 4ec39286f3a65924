/*
 * Supplies the entrance screen with a fixed list of three tiles and an agent-feature flag.
 */
package com.lorbezo.ai.ui.digital.entrance

import androidx.lifecycle.ViewModel
import com.lorbezo.ai.R
import com.lorbezo.ai.util.SysConfigManager
import kotlinx.coroutines.flow.StateFlow

class DigitalHumanEntranceViewModel : ViewModel() {

    /**
     * Exposes the StateFlow held by SysConfigManager itself, so changes there reach the screen
     * through the fragment's collectAsState.
     */
    val agentFeaturesEnabled: StateFlow<Boolean> = SysConfigManager.agentFeaturesEnabled

    /**
     * Built once for each view model instance. The fragment's click handler has a branch for every
     * enum value, so a tile with any type opens something.
     */
    val entranceItems = listOf(
        DigitalHumanEntranceItem(
            type = DigitalHumanEntranceType.DIGITAL_HUMAN,
            iconRes = R.mipmap.icon_digital_human_entrance_digital_human,
            title = "口播数字人",
            subtitle = "专属数字分身，全天候营业",
        ),
        DigitalHumanEntranceItem(
            type = DigitalHumanEntranceType.SHORT_VIDEO,
            iconRes = R.mipmap.icon_digital_human_entrance_menu_short_video,
            title = "AI短剧",
            subtitle = "一键生成沉浸式剧情短片",
        ),
        DigitalHumanEntranceItem(
            type = DigitalHumanEntranceType.PROMOTIONAL_VIDEO,
            iconRes = R.mipmap.icon_digital_human_entrance_promotional_video,
            title = "AI个人宣传片",
            subtitle = "塑造专业的高级人设名片",
        ),
    )
}
