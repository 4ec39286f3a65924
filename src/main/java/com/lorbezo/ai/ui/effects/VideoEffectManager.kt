/*
 * Runs face analysis on a video at most once per cache key, keeps the latest result in memory and
 * stores it as JSON in the app cache directory so later runs can skip the analysis. preload lets
 * only one caller in at a time. It returns the in-memory track when the same path was prepared
 * last. Otherwise it reads the disk cache on the IO dispatcher, or runs the analyzer and writes
 * the result. It then sets the volatile fields that currentFaceTrack reads. The cache file name
 * comes from the path, file size and modification time, so a video whose size or time changes gets
 * a new entry.
 */
package com.lorbezo.ai.ui.effects

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 视频特效管理器。
 *
 * 提供按视频路径缓存的人脸轨迹预分析能力，可通过 [currentFaceTrack] 读取结果。
 */
class VideoEffectManager(context: Context) {

    private val appContext = context.applicationContext
    private val analyzer = VideoFaceTrackAnalyzer(appContext)
    private val prepareMutex = Mutex()

    private val gson = Gson()

    private val cacheDir: File = File(appContext.cacheDir, "video_effects").apply { mkdirs() }

    @Volatile
    private var preparedPath: String? = null

    @Volatile
    private var faceTrack: FaceTrack? = null

    fun currentFaceTrack(): FaceTrack? = faceTrack

    /**
     * 预加载：挂起直至人脸分析完成并缓存到内存与磁盘。
     */
    suspend fun preload(videoPath: String, onProgress: (Int) -> Unit = {}): FaceTrack {
        // Holding the mutex makes a second preload for the same video wait, then hit the memory
        // check, instead of analyzing in parallel.
        return prepareMutex.withLock {
            if (preparedPath == videoPath) {
                faceTrack?.let { return@withLock it }
            }
            val track = withContext(Dispatchers.IO) {
                readCache(videoPath) ?: analyzer.analyze(videoPath, onProgress)
                    .also { writeCache(videoPath, it) }
            }
            // Both fields are set only under the lock, after a track is in hand, so a failed
            // analysis leaves the previous track in place.
            preparedPath = videoPath
            faceTrack = track
            track
        }
    }

    private fun readCache(videoPath: String): FaceTrack? {
        val file = cacheFile(videoPath)
        // A missing or empty file counts as a cache miss.
        if (!file.isFile || file.length() <= 0L) return null
        // A parse error gives null, and so does a track with a non-positive width, height or
        // duration; both fall back to fresh analysis.
        return runCatching {
            gson.fromJson(file.readText(), FaceTrack::class.java)
        }.getOrNull()?.takeIf { it.videoWidth > 0 && it.videoHeight > 0 && it.durationMs > 0L }
    }

    private fun writeCache(videoPath: String, track: FaceTrack) {
        // Any write failure is swallowed, so preload still returns the analyzed track without
        // caching it.
        runCatching {
            val target = cacheFile(videoPath)
            // JSON goes to a sibling temp file first and is then renamed over the target; if the
            // rename fails, the text is copied across instead.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(gson.toJson(track))
            if (!tmp.renameTo(target)) {
                target.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    private fun cacheFile(videoPath: String): File {
        val src = File(videoPath)
        val key = buildString {
            // Changing CACHE_VERSION changes every hash, so files written under the old version
            // are no longer found.
            append(CACHE_VERSION)
            append('|')
            append(src.absolutePath)
            append('|')
            append(src.length())
            append('|')
            append(src.lastModified())
        }
        // SHA-256 of the key string in lowercase hex, cut to its first 24 characters, which is 96
        // bits.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(24)
        return File(cacheDir, "face_track_$hash.json")
    }

    companion object {
        private const val CACHE_VERSION = 1
    }
}
