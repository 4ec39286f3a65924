/*
 * Renders SubtitleManagerComponent as AnimatedVisibility content and connects it to
 * RecordFinishActivity's subtitle and playback state. The component receives the current and
 * original subtitle lists, style and colour settings, a live time provider, a pending locate range
 * and a lambda for checking clip overlaps. Its callbacks handle play and pause, seeking,
 * diagnostics, settings changes and deletion. A confirmed deletion rewrites list and
 * compositionList, syncs clips, resets the player and PAG, then bumps subtitleManagerShowCount so
 * the keyed block rebuilds the component with the new data.
 */
package com.lorbezo.ai.ui.record

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.google.android.exoplayer2.Player
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.ui.pip.PipUpdateManager
import com.lorbezo.ai.ui.record.component.SubtitleManagerCallback
import com.lorbezo.ai.ui.record.component.SubtitleManagerComponent
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.SubtitleTimelineUtil

internal class SubtitleManagerContent(
    private val activity: RecordFinishActivity
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // A new subtitleManagerShowCount discards the component and its remembered state and
        // recreates them from the current activity fields.
        key(activity.subtitleManagerShowCount) {
            // 记住时间提供函数，重组时不重新创建
            val timeProvider = remember { { activity.currentPlaybackTime } }
            SubtitleManagerComponent(
                pagView = null,
                subtitleList = activity.list ?: emptyList(),
                isPlaying = activity.isPlayingState,
                getCurrentPlaybackTime = timeProvider,  // ⭐ 注入函数
                selectedStyleId = activity.selectedStyleId,
                initialIsSubtitleShow = activity.isSubtitleShow,
                initialSubtitleColor = Color(activity.subtitleColor),
                originalSubtitleListSnapshot = activity.originalSubtitleListSnapshot,  // ⭐ 原始字幕列表快照
                hasClipsOverlappingDeletedRanges = { deletedRanges -> PipUpdateManager.anyClipInTimeRanges(activity.clipsList.toList(), deletedRanges) },
                pendingSubtitleLocate = activity.pendingSubtitleLocate,
                callback = object : SubtitleManagerCallback {
                    override fun onPlayPauseClicked(isPlaying: Boolean) {
                        if (isPlaying) {
                            // ⭐ 检测是否正在 PAG 重建
                            if (activity.isPagRebuilding) {
                                activity.playAfterPagRebuild = true
                                return
                            }
                            
                            if (activity.player?.playbackState == Player.STATE_ENDED) {
                                activity.seekPlayerWithDeletedSegmentHandling(0, playWhenReady = false)
                            }
                            activity.skipDeletedSegmentIfNeeded(true)
                            activity.playWithCoverIntro()
                        } else {
                            // Clearing the flag on pause means a pause during a rebuild cancels
                            // the deferred start.
                            activity.playAfterPagRebuild = false
                            activity.cancelCoverIntro("subtitle_manager_pause")
                            activity.player?.pause()
                        }
                    }

                    override fun onCollapseClicked() {
                        activity.hideSubtitleManager()
                    }

                    override fun onTimelineDiagnostic(event: String, items: List<SubtitleInfo>) {
                        // With no diagnostics object, the event is dropped.
                        activity.subtitleTimelineDiagnostics?.logSubtitles(event, items)
                    }
                    
                    override fun onDeleteConfirmed(
                        items: List<SubtitleInfo>,
                        compositionItems: List<SubtitleInfo>?,
                        editedTimeRanges: List<LongRange>
                    ) {
                        activity.subtitleTimelineDiagnostics?.logSubtitles("ACTIVITY_BEFORE_DELETE_CALLBACK", activity.list)
                        activity.subtitleTimelineDiagnostics?.logSubtitles("ACTIVITY_CALLBACK_ORIGINAL", items)
                        activity.subtitleTimelineDiagnostics?.logSubtitles("ACTIVITY_CALLBACK_COMPRESSED", compositionItems)
                        // ⭐ 删除确认后，保存数据并处理字幕
                        activity.list = items
                        // compositionList is recomputed from items; the compositionItems passed in
                        // are only logged.
                        activity.compositionList = SubtitleTimelineUtil.compressForComposition(items)
                        // ✅ 记录处理后的字幕列表
                        activity.subtitleTimelineDiagnostics?.logSubtitles("ACTIVITY_RECOMPUTED_COMPRESSED", activity.compositionList)
                        
                        LogUtil.d("RecordFinishActivity", "处理后的字幕 list:${activity.list}")
                        LogUtil.d("RecordFinishActivity", "处理后的字幕 compositionList:${activity.compositionList}")
                        // Clips are synced before resetPlayerAndPAG, so the reset sees both the
                        // updated subtitle lists and the updated clips.
                        activity.syncClipsAfterSubtitleEdit(items, editedTimeRanges)
                        
                        activity.resetPlayerAndPAG()
                        
                        // 触发重新显示 SubtitleManager
                        activity.subtitleManagerShowCount++
                        activity.updateSubtitleManagerVisibility(true)
                    }

                    override fun onSubtitleEditedAt(startMs: Long, endMs: Long) {
                        activity.pendingSubtitleLocate = startMs..endMs
                    }

                    override fun onLocateConsumed() {
                        activity.pendingSubtitleLocate = null
                    }

                    override fun onSubtitleSettingsChanged(enabled: Boolean, color: Color) {
                        // The setting is applied only when selectedStyleId is 0; for any other
                        // style it is ignored here.
                        if (activity.selectedStyleId == 0) {
                            activity.isSubtitleShow = enabled
                            activity.subtitleColor = color.toArgb()
                            // The colour is saved under subtitle_color before processPAG runs.
                            MMKVUtils.put("subtitle_color", activity.subtitleColor)
                            activity.processPAG()
                        }
                    }
                    override fun onSeekTo(timeMs: Long) {
                        // Buffering with playWhenReady counts as playing, so the seek continues
                        // playback.
                        val wasPlaying = activity.player?.isPlaying == true || activity.player?.playWhenReady == true
                        activity.seekPlayerWithDeletedSegmentHandling(timeMs, playWhenReady = wasPlaying)
                    }
                }
            )
        }
    }
}
