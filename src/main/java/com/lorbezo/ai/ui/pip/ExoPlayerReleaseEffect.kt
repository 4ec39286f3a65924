/*
 * Returned from a DisposableEffect, so dispose releases the wrapped player when the effect leaves
 * composition or restarts, and any release error is discarded.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.android.exoplayer2.ExoPlayer

/**
 * DisposableEffect 的 onDispose 结果：释放 ExoPlayer。
 */
class ExoPlayerReleaseEffect(
    private val scope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // 释放失败时忽略异常。
        runCatching { exoPlayer.release() }
    }
}
