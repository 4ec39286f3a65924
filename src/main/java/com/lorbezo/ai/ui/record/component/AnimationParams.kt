package com.lorbezo.ai.ui.record.component

// 动画参数：目标值与时长
private data class AnimationParams(
    val targetValue: Float,
    val durationMillis: Int
)
