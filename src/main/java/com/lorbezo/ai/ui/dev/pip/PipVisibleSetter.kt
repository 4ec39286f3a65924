package com.lorbezo.ai.ui.dev.pip

import androidx.compose.runtime.MutableState

/** 画中画显示开关：更新 [config] 的 visible 字段。 */
internal fun pipVisibleSetter(config: MutableState<PipConfig>): (Boolean) -> Unit = { v -> config.value = config.value.copy(visible = v) }
