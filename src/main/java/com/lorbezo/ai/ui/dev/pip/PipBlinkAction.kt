package com.lorbezo.ai.ui.dev.pip

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 闪动预览：瞬时把 visible 置 false 再恢复，作用在当前 PipConfig 上。 */
internal fun pipBlinkAction(config: MutableState<PipConfig>): suspend CoroutineScope.() -> Unit = {
    val saved = config.value.visible
    config.value = config.value.copy(visible = false)
    delay(60)
    config.value = config.value.copy(visible = saved)
}
