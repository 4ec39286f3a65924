/*
 * Slides a picture-in-picture manager panel in from the bottom when visible and back out when
 * hidden, each over 300 ms. Inside the animation it builds PipManagerComponent from the activity's
 * subtitles, playing state, a live playback-time lambda and a snapshot of the clips. Its callbacks
 * drive RecordFinishActivity: play, pause and seek, launching PipDesignActivity for a chosen
 * range, and deleting clips. Wrapping the panel in a key on pipManagerShowCount lets onDeleteClip
 * force a rebuild with the shortened clip list.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.google.android.exoplayer2.Player
import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.ui.pip.PipDesignActivity
import com.lorbezo.ai.ui.record.component.PipManagerCallback
import com.lorbezo.ai.ui.record.component.PipManagerComponent

/**
 * visible is fixed at construction, so an instance only ever shows or hides according to the flag
 * it was created with.
 */
internal class PipManagerVisibilityContent(
    private val visible: Boolean,
    private val activity: RecordFinishActivity
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The { it } lambdas return the full height as the offset, so a 600 px panel starts 600 px
        // below its resting place and exits the same distance down.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(
                animationSpec = tween(300, delayMillis = 0)
            ) { it },
            exit = slideOutVertically(
                animationSpec = tween(300, delayMillis = 0)
            ) { it }
        ) {
            // When pipManagerShowCount changes, everything inside is discarded and recreated,
            // including the remembered provider and any component state seeded from the initial*
            // arguments.
            key(activity.pipManagerShowCount) {
                // 记住时间提供函数，重组时不重新创建
                val timeProvider = remember { { activity.currentPlaybackTime } }
                PipManagerComponent(
                    initialSubtitles = activity.list ?: emptyList(),
                    initialIsPlaying = activity.isPlayingState,
                    currentPlaybackTimeProvider = timeProvider,  // ⭐ 注入函数
                    clips = activity.clipsList.toList(),  // ⭐ 传递已添加的画中画片段
                    callback = object : PipManagerCallback {
                        override fun onPlayPauseClicked(isPlaying: Boolean) {
                            if (isPlaying) {
                                // A finished player is rewound to 0 first, without auto-play, so
                                // the deleted-segment skip and the start both work from the
                                // beginning rather than from the end.
                                if (activity.player?.playbackState == Player.STATE_ENDED) {
                                    activity.seekPlayerWithDeletedSegmentHandling(0, playWhenReady = false)
                                }
                                activity.skipDeletedSegmentIfNeeded(true)
                                activity.playWithCoverIntro()
                            } else {
                                // Any pending cover intro is cancelled before pausing; with a null
                                // player nothing is paused.
                                activity.cancelCoverIntro("pip_manager_pause")
                                activity.player?.pause()
                            }
                        }
                        override fun onCollapseClicked() {
                            activity.hidePipManager()
                        }
                        override fun onSeekTo(timeMs: Long) {
                            // A player that is buffering with playWhenReady set counts as playing,
                            // so the seek resumes it; a null player counts as not playing.
                            val wasPlaying = activity.player?.isPlaying == true || activity.player?.playWhenReady == true
                            activity.seekPlayerWithDeletedSegmentHandling(timeMs, playWhenReady = wasPlaying)
                        }
                        override fun onItemClick(index: Int) {
                            // The index counts rows of the component's list, which leaves out
                            // deleted subtitles.
                            val item = activity.list.orEmpty().filter { !it.isDeleted }.getOrNull(index) ?: return
                            // An out-of-range index or a null list returns without seeking;
                            // otherwise the seek goes to the row's start_time.
                            onSeekTo(item.start_time)
                        }
                        override fun onAddPipClicked(startMs: Long, endMs: Long, selectedSubtitles: List<SubtitleInfo>) {
                            // 1. 保存时间区间
                            activity.pendingPipStartMs = startMs
                            // The range is kept on the activity rather than in the intent, which
                            // carries only the duration.
                            activity.pendingPipEndMs = endMs
                            
                            // 2. 跳转到 PipDesignActivity
                            val intent = Intent(activity, PipDesignActivity::class.java).apply {
                                // The clamp keeps a reversed range from sending a negative
                                // duration: start 5000 and end 3000 sends 0 instead of -2000.
                                putExtra("extra_subtitle_duration_ms", (endMs - startMs).coerceAtLeast(0))
                            }
                            activity.pipDesignLauncher.launch(intent)
                        }
                        override fun onDeleteClip(clip: ClipsInfo) {
                            activity.clipsList.remove(clip)
                            activity.persistClips()
                            activity.resetPlayerAndPAG()
                            // The clip is removed and persisted and playback is reset first, then
                            // the counter bump re-keys the panel so it is rebuilt from the updated
                            // clipsList.
                            activity.pipManagerShowCount++
                            activity.updatePipManagerVisibility(true)
                        }
                    }
                )
            }
        }
    }
}
