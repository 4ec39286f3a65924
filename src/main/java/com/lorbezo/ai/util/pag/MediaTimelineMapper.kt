/*
 * Maps timestamps from an original recording onto a timeline with deleted spans cut out. create
 * converts millisecond ranges to clamped microseconds, then sorts and merges them, so the mapper's
 * list is ordered and disjoint. Raw timestamps are first shifted by the movie origin. Each lookup
 * then walks the ranges, subtracting the length of every range already passed.
 */
package com.lorbezo.ai.util.pag

internal class MediaTimelineMapper private constructor(
    val movieOriginUs: Long,
    val originalDurationUs: Long,
    val deletedRangesUs: List<DeletedRangeUs>
) {
    /**
     * A non-positive duration is kept as is rather than reduced.
     */
    val compressedDurationUs: Long =
        if (originalDurationUs <= 0L) {
            originalDurationUs
        } else {
            (originalDurationUs - deletedRangesUs.sumOf { it.endUs - it.startUs }).coerceAtLeast(0L)
        }

    fun mapRawPtsUs(rawPtsUs: Long): Long? {
        if (rawPtsUs < movieOriginUs) return null
        return mapMoviePtsUs(rawPtsUs - movieOriginUs)
    }

    fun mapMoviePtsUs(moviePtsUs: Long): Long? {
        if (moviePtsUs < 0L) return null
        var removedUs = 0L
        deletedRangesUs.forEach { range ->
            if (moviePtsUs < range.startUs) {
                return moviePtsUs - removedUs
            }
            if (moviePtsUs < range.endUs) {
                // Timestamps inside a deleted range, such as 1500, have no output position.
                return null
            }
            removedUs += range.endUs - range.startUs
        }
        return moviePtsUs - removedUs
    }

    companion object {
        fun create(
            movieOriginUs: Long,
            originalDurationUs: Long,
            deletedRangesMs: List<Pair<Long, Long>>
        ): MediaTimelineMapper {
            val boundedOriginalDurationUs = originalDurationUs.coerceAtLeast(0L)
            val normalized = deletedRangesMs
                .mapNotNull { (startMs, endMs) ->
                    if (endMs <= startMs) return@mapNotNull null
                    val startUs = startMs.millisToMicrosSaturated().coerceAtLeast(0L)
                    // Ends are clipped to the duration only when the duration is positive.
                    val endUs = endMs.millisToMicrosSaturated().coerceAtLeast(0L).let { value ->
                        if (boundedOriginalDurationUs > 0L) value.coerceAtMost(boundedOriginalDurationUs) else value
                    }
                    if (endUs <= startUs) null else DeletedRangeUs(startUs, endUs)
                }
                .sortedBy { it.startUs }
            // Merge overlapping or touching ranges
            val merged = mutableListOf<DeletedRangeUs>()
            normalized.forEach { range ->
                val previous = merged.lastOrNull()
                // Using > rather than >= merges touching ranges, so [0,100) and [100,200) become
                // [0,200).
                if (previous == null || range.startUs > previous.endUs) {
                    merged.add(range)
                } else {
                    merged[merged.lastIndex] = DeletedRangeUs(
                        previous.startUs,
                        maxOf(previous.endUs, range.endUs)
                    )
                }
            }
            return MediaTimelineMapper(
                movieOriginUs = movieOriginUs.coerceAtLeast(0L),
                originalDurationUs = originalDurationUs,
                deletedRangesUs = merged
            )
        }

        private fun Long.millisToMicrosSaturated(): Long {
            return if (this > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE else this * 1_000L
        }
    }
}
