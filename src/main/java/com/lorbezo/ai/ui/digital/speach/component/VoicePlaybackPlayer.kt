/*
 * Plays one audio source through a MediaPlayer kept per audioUrl, preparing it asynchronously and
 * stopping and releasing it when the URL changes or the composable leaves composition. Play and
 * pause do nothing until the prepared callback has fired, and the completion callback clears the
 * playing flag. Delete pauses playback before calling the caller's onDelete. Exceptions from
 * player calls are swallowed by runCatching.
 */
package com.lorbezo.ai.ui.digital.speach.component

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun VoicePlaybackPlayer(
    audioUrl: String,
    modifier: Modifier = Modifier,
    onDelete: () -> Unit
) {
    var isPrepared by remember(audioUrl) { mutableStateOf(false) }
    var isPlaying by remember(audioUrl) { mutableStateOf(false) }
    // Keyed on audioUrl, so a new URL gets a fresh player while the previous effect's onDispose
    // releases the old one.
    val mediaPlayer = remember(audioUrl) { MediaPlayer() }

    // prepareAsync returns at once, so isPrepared stays false until the prepared listener runs.
    DisposableEffect(audioUrl) {
        runCatching {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(audioUrl)
            mediaPlayer.setOnPreparedListener { isPrepared = true }
            mediaPlayer.setOnCompletionListener { isPlaying = false }
            mediaPlayer.prepareAsync()
        }
        onDispose {
            runCatching { mediaPlayer.stop() }
            runCatching { mediaPlayer.release() }
        }
    }

    VoicePlaybackPlayerUi(
        isPlaying = isPlaying,
        onTogglePlay = {
            if (!isPrepared) return@VoicePlaybackPlayerUi
            if (isPlaying) {
                runCatching { mediaPlayer.pause() }
                isPlaying = false
            } else {
                runCatching { mediaPlayer.start() }
                isPlaying = true
            }
        },
        onDelete = {
            runCatching {
                // The player is only paused here; it is released later in onDispose.
                if (isPlaying) {
                    mediaPlayer.pause()
                }
            }
            isPlaying = false
            onDelete()
        },
        modifier = modifier
    )
}
