/*
 * Writes timestamped diagnostic lines about subtitle lists to both logcat and a per-session file.
 * create makes the directory and a uniquely named append-mode file, and returns null instead of
 * throwing if anything fails. log formats each line, sends it to logcat, then appends and flushes
 * it to the file under a lock. After close, lines still reach logcat but not the file.
 * logSubtitles writes one summary line, then one line per item.
 */
package com.lorbezo.ai.util.pag

import android.util.Log
import com.lorbezo.ai.bean.SubtitleInfo
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal class SubtitleTimelineDiagnosticLogger private constructor(
    val file: File,
    private val writer: BufferedWriter
) {
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var closed = false

    fun log(event: String, message: String) {
        // SimpleDateFormat holds mutable state, so formatting is serialized on the formatter
        // itself, apart from the file lock.
        val timestamp = synchronized(timeFormat) { timeFormat.format(Date()) }
        val line = "$timestamp [${Thread.currentThread().name}] [$event] $message"
        Log.i(TAG, line)

        synchronized(lock) {
            // Once closed, the line is left out of the file; logcat has already received it.
            if (closed) return

            runCatching {
                writer.write(line)
                writer.newLine()
                // Flushing every line keeps the file current if the process dies, so the 32 KB
                // buffer rarely fills.
                writer.flush()
            }.onFailure {
                Log.e(TAG, "write failed: ${it.message}")
            }
        }
    }

    fun logSubtitles(label: String, items: List<SubtitleInfo>?) {
        val subtitles = items.orEmpty()
        val deletedRanges = mergedDeletedRanges(subtitles)
        val deletedCount = subtitles.count { it.isDeleted }
        val selectedCount = subtitles.count { it.isSelected }
        // Summing merged ranges counts overlapping deleted time once: 0–500 and 300–800 give 800,
        // not 1000.
        val deletedDurationMs = deletedRanges.sumOf { it.second - it.first }

        log(
            "SUBTITLE_SET",
            "label=$label, count=${subtitles.size}, deletedCount=$deletedCount, " +
                "selectedCount=$selectedCount, mergedDeletedDurationMs=$deletedDurationMs, " +
                "deletedRanges=$deletedRanges"
        )

        subtitles.forEachIndexed { index, subtitle ->
            val durationMs = subtitle.end_time - subtitle.start_time
            log(
                "SUBTITLE_ITEM",
                "label=$label, index=$index, startMs=${subtitle.start_time}, " +
                    "endMs=${subtitle.end_time}, durationMs=$durationMs, " +
                    "type=${subtitle.type}, deleted=${subtitle.isDeleted}, " +
                    "selected=${subtitle.isSelected}, text=${subtitle.text.orEmpty().replace('\n', ' ')}, " +
                    "originalText=${subtitle.originalText.orEmpty().replace('\n', ' ')}, " +
                    "pag=${subtitle.pag_name}, contents=${subtitle.contents}"
            )
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            runCatching {
                writer.flush()
                writer.close()
            }
        }
    }

    /**
     * Keeps only deleted items with positive length, sorts them by start and merges overlapping
     * ranges.
     */
    private fun mergedDeletedRanges(items: List<SubtitleInfo>): List<Pair<Long, Long>> {
        val ranges = items
            .asSequence()
            .filter { it.isDeleted && it.end_time > it.start_time }
            .map { it.start_time to it.end_time }
            .sortedBy { it.first }
            .toList()

        val merged = mutableListOf<Pair<Long, Long>>()
        ranges.forEach { range ->
            val last = merged.lastOrNull()
            // Touching ranges merge too: [0,500] then [500,700] become [0,700].
            if (last != null && range.first <= last.second) {
                merged[merged.lastIndex] = last.first to maxOf(last.second, range.second)
            } else {
                merged.add(range)
            }
        }
        return merged
    }

    companion object {
        private const val TAG = "SubtitleTimelineLog"

        fun create(logDir: File?): SubtitleTimelineDiagnosticLogger? {
            if (logDir == null) return null

            return runCatching {
                // A failed mkdirs raises an error, which the surrounding runCatching turns into a
                // null result.
                if (!logDir.exists() && !logDir.mkdirs()) {
                    error("Cannot create log directory: ${logDir.absolutePath}")
                }

                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
                // A millisecond timestamp plus an 8-character UUID prefix makes name clashes
                // between loggers created together unlikely.
                val unique = UUID.randomUUID().toString().take(8)
                val file = File(logDir, "subtitle_timeline_${timestamp}_$unique.log")
                val writer = BufferedWriter(FileWriter(file, true), 32 * 1024)
                SubtitleTimelineDiagnosticLogger(file, writer).also {
                    it.log("LOGGER", "created=${file.absolutePath}")
                }
            }.getOrElse {
                Log.e(TAG, "create failed: ${it.message}", it)
                null
            }
        }
    }
}
