/*
 * Records timestamped diagnostic lines for one PAG composing session in its own log file and
 * mirrors most of them to Logcat. create prepares the directory, prunes older session logs and
 * opens a buffered appending writer. log and error then add lines under one lock, flushing every
 * 30 lines or on a critical event. After close, log still echoes to Logcat but no longer writes to
 * the file, and a repeated close does nothing.
 */
package com.lorbezo.ai.util.pag

import android.os.Build
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal class PagComposeDiagnosticLogger private constructor(
    val file: File,
    private val writer: BufferedWriter,
) {
    /**
     * Guards the writer, the flush counter, the closed flag and timeFormat, since SimpleDateFormat
     * is not thread-safe.
     */
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var linesSinceFlush = 0
    private var closed = false

    fun log(event: String, message: String) {
        // The time is taken in a separate lock section from the write, so lines from different
        // threads can land in the file slightly out of time order.
        val time = synchronized(lock) { timeFormat.format(Date()) }
        val thread = Thread.currentThread().name
        val line = "$time [$thread] [$event] $message"
        // Per-frame events go only to the file.
        if (!event.startsWith("PAG_FRAME")) {
            Log.i(FILE_LOG_TAG, line)
        }
        synchronized(lock) {
            if (closed) {
                return
            }
            runCatching {
                writer.write(line)
                writer.newLine()
                linesSinceFlush += 1
                // Without critical events the buffer flushes at the 30th, 60th… line; an event
                // such as SUMMARY flushes at once and restarts the count.
                if (linesSinceFlush >= FLUSH_INTERVAL_LINES || event.isCriticalEvent()) {
                    writer.flush()
                    linesSinceFlush = 0
                }
            }.onFailure { error ->
                Log.e(FILE_LOG_TAG, "write failed: ${error.message}")
            }
        }
    }

    fun error(event: String, throwable: Throwable) {
        log(event, Log.getStackTraceString(throwable))
    }

    fun close() {
        synchronized(lock) {
            if (closed) {
                return
            }
            closed = true
            runCatching {
                writer.flush()
                writer.close()
            }.onFailure { error ->
                Log.e(FILE_LOG_TAG, "close failed: ${error.message}")
            }
        }
    }

    companion object {
        private const val FILE_LOG_TAG = "PagComposeFileLog"
        private const val FLUSH_INTERVAL_LINES = 30
        private const val MAX_LOG_FILES = 30

        /**
         * Any event containing ERROR qualifies, for example PAG_FRAME_ERROR.
         */
        private fun String.isCriticalEvent(): Boolean {
            return contains("ERROR") ||
                this == "SUMMARY" ||
                this == "FINALIZE" ||
                this == "COMPOSE_ERROR"
        }

        /**
         * Returns null for a null directory or when any creation step throws.
         */
        fun create(logDir: File?): PagComposeDiagnosticLogger? {
            if (logDir == null) {
                return null
            }
            return runCatching {
                if (!logDir.exists() && !logDir.mkdirs()) {
                    error("Cannot create log directory: ${logDir.absolutePath}")
                }
                pruneOldLogs(logDir)
                val timestamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmss_SSS",
                    Locale.US,
                ).format(Date())
                // Model names are reduced to filename-safe characters, so "Pixel 7" becomes
                // "Pixel_7". The result is cut to 32 characters and becomes "unknown" if blank.
                val device = Build.MODEL.orEmpty()
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                    .take(32)
                    .ifBlank { "unknown" }
                val sessionId = UUID.randomUUID().toString().take(8)
                val file = File(
                    logDir,
                    "pag_compose_${timestamp}_${device}_$sessionId.log",
                )
                PagComposeDiagnosticLogger(
                    file = file,
                    writer = BufferedWriter(FileWriter(file, true), 32 * 1024),
                ).also { logger ->
                    logger.log("LOGGER", "created=${file.absolutePath}")
                }
            }.onFailure { error ->
                Log.e(FILE_LOG_TAG, "create failed: ${error.message}", error)
            }.getOrNull()
        }

        /**
         * Keeps the 29 newest session logs so that the one about to be created makes 30: with 35
         * existing, the 6 oldest are deleted. Failed deletions are ignored.
         */
        private fun pruneOldLogs(logDir: File) {
            logDir.listFiles { file ->
                file.isFile && file.name.startsWith("pag_compose_") &&
                    file.name.endsWith(".log")
            }
                ?.sortedByDescending(File::lastModified)
                .orEmpty()
                .drop(MAX_LOG_FILES - 1)
                .forEach { file ->
                    runCatching { file.delete() }
                }
        }
    }
}
