/*
 * Matches subtitles and overlay clips by time overlap, and drops clips that hit deleted subtitles
 * or given ranges. Every overlap test uses strict comparisons, so intervals that only touch at an
 * end do not overlap. Each removal method returns a pair of kept and removed clips. When nothing
 * matches, it returns the input list itself as the kept list.
 */
package com.lorbezo.ai.ui.pip

import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.SubtitleInfo

object PipUpdateManager {

    fun isOverlap(subtitle: SubtitleInfo, clip: ClipsInfo): Boolean {
        // For example, a subtitle at 1000–2000 and a clip at 2000–3000 do not overlap, because
        // both comparisons are strict.
        return subtitle.start_time < clip.endTime && subtitle.end_time > clip.startTime
    }

    fun isSubtitleOccupied(subtitle: SubtitleInfo, clips: List<ClipsInfo>): Boolean {
        return clips.any { isOverlap(subtitle, it) }
    }

    fun anyClipInTimeRanges(clips: List<ClipsInfo>, ranges: List<LongRange>): Boolean {
        if (clips.isEmpty() || ranges.isEmpty()) return false
        // The range's last value is treated as an exclusive end, so for 0L..500L a clip starting
        // at 500 is not counted.
        return clips.any { clip ->
            ranges.any { range -> clip.startTime < range.last && clip.endTime > range.first }
        }
    }

    fun computeOccupiedIndices(subtitles: List<SubtitleInfo>, clips: List<ClipsInfo>): Set<Int> {
        if (clips.isEmpty()) return emptySet()
        // Indices refer to positions in the subtitles list, so they go stale if that list is
        // reordered or filtered afterwards.
        return subtitles.mapIndexedNotNull { i, s ->
            if (isSubtitleOccupied(s, clips)) i else null
        }.toSet()
    }

    fun coveredSubtitleIndices(clip: ClipsInfo, subtitles: List<SubtitleInfo>): List<Int> {
        return subtitles.indices.filter { i ->
            isOverlap(subtitles[i], clip)
        }
    }

    /**
     * 移除与已删除字幕时间段重叠的 overlay 片段。
     * @return Pair(更新后的 clips, 被移除的 clips)
     */
    fun removeClipsForDeletedSubtitles(
        clips: List<ClipsInfo>,
        subtitles: List<SubtitleInfo>
    ): Pair<List<ClipsInfo>, List<ClipsInfo>> {
        if (clips.isEmpty()) return Pair(clips, emptyList())
        val removedIds = subtitles.filter { it.isDeleted }
        if (removedIds.isEmpty()) return Pair(clips, emptyList())
        val deletedClips = clips.filter { clip ->
            removedIds.any { sub -> isOverlap(sub, clip) }
        }
        if (deletedClips.isEmpty()) return Pair(clips, emptyList())
        // Matching by reference means only the exact instances collected above are dropped,
        // however ClipsInfo defines equality.
        val updated = clips.filter { clip -> deletedClips.none { it === clip } }
        return Pair(updated, deletedClips)
    }

    /** 移除与任一时间段重叠的 overlay 片段。 */
    fun removeClipsForTimeRanges(
        clips: List<ClipsInfo>,
        ranges: List<LongRange>
    ): Pair<List<ClipsInfo>, List<ClipsInfo>> {
        if (clips.isEmpty() || ranges.isEmpty()) return Pair(clips, emptyList())
        val deleted = clips.filter { clip ->
            ranges.any { range -> clip.startTime < range.last && clip.endTime > range.first }
        }
        if (deleted.isEmpty()) return Pair(clips, emptyList())
        val updated = clips.filter { clip -> deleted.none { it === clip } }
        return updated to deleted
    }

    fun resolveClipEndTime(clip: ClipsInfo, subtitleStartMs: Long, subtitleEndMs: Long): Long {
        // A subtitle whose end precedes its start gives a span of 0, so the result is never before
        // subtitleStartMs.
        val subDurationMs = (subtitleEndMs - subtitleStartMs).coerceAtLeast(0L)
        val firstMedia = clip.firstMedia()
        if (clip.isVideo() && firstMedia != null &&
            firstMedia.trimEndMs > firstMedia.trimStartMs
        ) {
            val mediaDurationMs = firstMedia.trimEndMs - firstMedia.trimStartMs
            // For example, with subtitle 1000–5000 (span 4000) and a trim of 0–3000, the result is
            // 4000; with a trim of 0–6000, it is capped at 5000.
            return subtitleStartMs + mediaDurationMs.coerceAtMost(subDurationMs)
        }
        // Non-video clips, and videos without a positive trim window, stretch over the whole
        // subtitle.
        return subtitleStartMs + subDurationMs
    }
}
