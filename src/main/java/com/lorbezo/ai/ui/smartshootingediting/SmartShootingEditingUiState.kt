/*
 * Immutable home screen state holding banners and three script lists, each defaulting to empty so
 * the first render has data.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.BannerBean
import com.lorbezo.ai.bean.ScriptBean

data class SmartShootingEditingUiState(
    val banners: List<BannerBean> = emptyList(),
    val oneClickScripts: List<ScriptBean> = emptyList(),
    val hotspotScripts: List<ScriptBean> = emptyList(),
    val hotListScripts: List<ScriptBean> = emptyList()
)
