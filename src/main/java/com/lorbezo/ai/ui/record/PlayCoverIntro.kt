/*
 * Rewinds and pauses the player, shows the cover image for 800 ms, then hides it, reveals the PAG
 * view and starts playback.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import com.google.android.exoplayer2.ExoPlayer

internal suspend fun RecordFinishActivity.playCoverIntro(player: ExoPlayer) {
    player.pause()
    player.seekTo(0L)
    setCurrentPlaybackTime(0L)
    binding.coverOverlayIv.visibility = View.VISIBLE
    pausePagPreview(true)

    val startPositionMs = player.currentPosition
    subtitleTimelineDiagnostics?.log("COVER_INTRO_START", "positionMs=$startPositionMs, introMs=800")

    // If the caller's coroutine is cancelled during this wait, the overlay stays visible and
    // playback never starts.
    kotlinx.coroutines.delay(800L)

    binding.coverOverlayIv.visibility = View.GONE
    binding.pagView.visibility = View.VISIBLE
    subtitleTimelineDiagnostics?.log("COVER_INTRO_END", "positionMs=${player.currentPosition}, aboutToPlay=true")
    player.play()
}
