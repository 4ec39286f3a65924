package com.lorbezo.ai.ui.digital.speach.component

import android.graphics.Bitmap

/**
 * 全屏播放的视频：地址，以及播放器就绪前先显示的封面（可为空）。
 */
data class FullscreenVideoPayload(
    val url: String,
    val bitmap: Bitmap?
)
