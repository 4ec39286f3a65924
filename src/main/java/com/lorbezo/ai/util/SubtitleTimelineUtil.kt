/*
 * Drops subtitles marked deleted and moves the remaining subtitles earlier so the timeline closes
 * over the deleted spans. compressForComposition collects the deleted spans, and mergeRanges sorts
 * them and joins any that overlap or touch. mapBoundary then subtracts from each start and end
 * time the deleted time that lies before it. A kept subtitle whose mapped span becomes empty is
 * dropped.
 */
package com.lorbezo.ai.util

import com.lorbezo.ai.bean.SubtitleInfo

object SubtitleTimelineUtil {
    @JvmStatic
    fun compressForComposition(items: List<SubtitleInfo>): List<SubtitleInfo> {
        // Only deleted items with a positive length add a span, and negative times are clamped to
        // zero before merging.
        val deletedRanges = mergeRanges(
            items.asSequence()
                .filter { it.isDeleted && it.end_time > it.start_time }
                .map { it.start_time.coerceAtLeast(0) to it.end_time.coerceAtLeast(0) }
                .toList()
        )

        return items.asSequence()
            .filterNot { it.isDeleted }
            .mapNotNull { subtitle ->
                val start = mapBoundary(subtitle.start_time, deletedRanges)
                val end = mapBoundary(subtitle.end_time, deletedRanges)
                // Example: a subtitle at 1000–2000 inside the deleted span 500–2500 maps to
                // 500–500 and is dropped.
                if (end <= start) null else subtitle.copy(start_time = start, end_time = end)
            }
            .toList()
    }

    private fun mergeRanges(ranges: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        val merged = mutableListOf<Pair<Long, Long>>()
        ranges.sortedBy { it.first }.forEach { current ->
            val last = merged.lastOrNull()
            // Touching spans are joined as well, so 0–100 and 100–200 become 0–200.
            if (last == null || current.first > last.second) {
                merged += current
            } else {
                merged[merged.lastIndex] = last.first to maxOf(last.second, current.second)
            }
        }
        return merged
    }

    private fun mapBoundary(timeMs: Long, deletedRanges: List<Pair<Long, Long>>): Long {
        val originalTime = timeMs.coerceAtLeast(0)
        var removed = 0L
        for ((deletedStart, deletedEnd) in deletedRanges) {
            // Spans are sorted, so once one starts at or after the time, no later span can lie
            // before it.
            if (originalTime <= deletedStart) {
                break
            }
            // Example: time 1500 with spans 0–500 and 1000–2000 removes 500, then 500 more and
            // stops because 1500 falls inside the second span, giving 500. Any time inside a
            // deleted span maps to that span's mapped start.
            removed += minOf(originalTime, deletedEnd) - deletedStart
            if (originalTime < deletedEnd) {
                break
            }
        }
        return (originalTime - removed).coerceAtLeast(0)
    }
}
