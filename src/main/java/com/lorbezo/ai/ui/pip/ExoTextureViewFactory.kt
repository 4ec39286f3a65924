/*
 * Each call builds a new TextureView sized to match its parent and sets it as the player's video
 * output, so decoded frames render into that view.
 */
package com.lorbezo.ai.ui.pip

import android.content.Context
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer

/**
 * 预览层用的 ExoPlayer TextureView 工厂：创建透明的全尺寸 TextureView 并绑定为播放器输出面。
 */
internal class ExoTextureViewFactory(private val exoPlayer: ExoPlayer) : (Context) -> TextureView {
    override fun invoke(ctx: Context): TextureView {
        return TextureView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Non-opaque, so transparent areas show whatever lies beneath the view.
            isOpaque = false
            exoPlayer.setVideoTextureView(this)
        }
    }
}
