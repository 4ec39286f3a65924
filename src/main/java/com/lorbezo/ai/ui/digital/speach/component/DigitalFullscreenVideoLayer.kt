/*
 * Shows a full-screen, endlessly looping ExoPlayer over black for a FullscreenVideoPayload, with
 * the payload bitmap covering the view until the first frame renders. The outer composable decides
 * visibility and remembers the last payload. The inner one owns the player: it creates one per URL
 * and releases it when it leaves composition or the URL changes. Taps on the background flip a
 * local isPlaying flag that drives playWhenReady and the play icon, and the close icon forwards to
 * onDismiss.
 */
package com.lorbezo.ai.ui.digital.speach.component

import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * 全屏视频层：黑底循环播放 payload 的视频，首帧渲染前先显示封面。点击画面暂停/继续，
 * 关闭图标调用 onDismiss。visible 为 false 时淡出并释放播放器。
 */
@Composable
fun DigitalFullscreenVideoLayer(
    visible: Boolean,
    payload: FullscreenVideoPayload?,
    statusBarPadding: Dp,
    onDismiss: () -> Unit
) {
    // The last non-null payload keeps the layer drawn while it fades out after the payload is
    // cleared.
    val lastPayload = remember { arrayOfNulls<FullscreenVideoPayload>(1) }
    if (payload != null) lastPayload[0] = payload
    // Either visible turning false or the payload turning null starts the fade-out.
    AnimatedVisibility(
        visible = visible && payload != null,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val current = lastPayload[0] ?: return@AnimatedVisibility
        FullscreenVideoContent(
            payload = current,
            statusBarPadding = statusBarPadding,
            onDismiss = onDismiss
        )
    }
}

@Composable
private fun FullscreenVideoContent(
    payload: FullscreenVideoPayload,
    statusBarPadding: Dp,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Both flags are keyed on the URL, so a new video starts playing with its cover shown again.
    var firstFrameRendered by remember(payload.url) { mutableStateOf(false) }
    var isPlaying by remember(payload.url) { mutableStateOf(true) }
    // A new ExoPlayer is built whenever the URL changes. It repeats forever, starts as soon as it
    // is ready, and sets firstFrameRendered from its listener so the cover can be dropped.
    val player = remember(payload.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(payload.url))
            repeatMode = Player.REPEAT_MODE_ALL
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    firstFrameRendered = true
                }
            })
            prepare()
        }
    }
    // Keyed on the player, so the old instance is released both when a new URL yields a new player
    // and when this content leaves composition, including after the fade-out.
    DisposableEffect(player) {
        onDispose { runCatching { player.release() } }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickableNoIndication {
                // isPlaying mirrors only what taps have requested, not the player's actual state.
                isPlaying = !isPlaying
                player.playWhenReady = isPlaying
            },
        contentAlignment = Alignment.Center
    ) {
        // The TextureView is attached to the player once, in the factory. The video area is fixed
        // at 9:16 across the full width.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { player.setVideoTextureView(it) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 16f)
        )
        val cover = payload.bitmap
        // The cover is drawn over the video and stays until onRenderedFirstFrame fires. Without a
        // bitmap, the black background shows instead.
        if (!firstFrameRendered && cover != null) {
            Image(
                bitmap = cover.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // The play icon appears only while playback is paused by a tap.
        if (!isPlaying) {
            Image(
                painter = painterResource(id = fullscreenResId("ic_audio_icon_play")),
                contentDescription = "播放",
                modifier = Modifier.size(56.dp)
            )
        }
        Icon(
            painter = painterResource(id = fullscreenResId("nav_icon_close")),
            contentDescription = "关闭",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = statusBarPadding + 12.dp, end = 16.dp)
                .size(24.dp)
                .clickableNoIndication { onDismiss() },
            tint = Color.White
        )
    }
}

// Resolves a resource by name, looking in mipmap first and then in drawable.
@Composable
private fun fullscreenResId(name: String): Int {
    val context = LocalContext.current
    // getIdentifier returns 0 when no resource has that name and type, so 0 here means fall
    // through to drawable.
    val mipmapId = context.resources.getIdentifier(name, "mipmap", context.packageName)
    if (mipmapId != 0) {
        return mipmapId
    }
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}
