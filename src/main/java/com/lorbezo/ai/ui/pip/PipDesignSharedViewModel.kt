/*
 * Shares picture-in-picture design state between screens as StateFlows: the chosen template, an
 * album image or video path, and a subtitle duration. loadVideoFrames samples evenly spaced frames
 * from a video on the IO dispatcher. It publishes the growing list on the main thread after each
 * frame, so observers see frames arrive one at a time. A version counter, bumped by each new load
 * and by reset, lets a running job see that it is stale and stop without writing. The update
 * methods only set values, and reset clears everything except the subtitle duration.
 */
package com.lorbezo.ai.ui.pip

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 画中画设计共享的 ViewModel。
 */
class PipDesignSharedViewModel : ViewModel() {

    private val _selectedTemplate = MutableStateFlow<PipTemplate?>(null)
    val selectedTemplate: StateFlow<PipTemplate?> = _selectedTemplate.asStateFlow()

    /** 从相册挑选的静图 */
    private val _albumBitmap = MutableStateFlow<Bitmap?>(null)
    val albumBitmap: StateFlow<Bitmap?> = _albumBitmap.asStateFlow()

    /** 从相册挑选的视频路径 */
    private val _albumVideoPath = MutableStateFlow<String?>(null)
    val albumVideoPath: StateFlow<String?> = _albumVideoPath.asStateFlow()

    /** 字幕时长 ms */
    private val _subtitleDurationMs = MutableStateFlow(0L)
    val subtitleDurationMs: StateFlow<Long> = _subtitleDurationMs.asStateFlow()

    /**
     * 相册视频抽取的帧列表。
     * 后台异步抽帧；重置或换视频时清空。
     */
    private val _videoFrames = MutableStateFlow<List<Bitmap>>(emptyList())
    val videoFrames: StateFlow<List<Bitmap>> = _videoFrames.asStateFlow()
    private var framesJob: Job? = null
    private var framesPath: String? = null
    /** 帧版本号：每次新加载/重置 ++，用于在协程中校验是否仍是最新一次，避免旧协程回写覆盖或污染新视频的帧 */
    @Volatile private var framesVersion = 0

    /** 后台加载指定视频路径的帧列表，已是同一路径且已有帧则不重复加载 */
    fun loadVideoFrames(path: String, frameCount: Int = 24) {
        if (path.isEmpty()) return
        // A load for the same path is skipped only if frames already exist, so a same-path load
        // whose earlier job produced nothing starts again.
        if (path == framesPath && _videoFrames.value.isNotEmpty()) return
        framesPath = path
        // The version is bumped before cancelling, so the old coroutine fails its version checks
        // even while it sits between cancellation points.
        val version = ++framesVersion
        framesJob?.cancel()
        _videoFrames.value = emptyList()
        framesJob = viewModelScope.launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // A missing or non-numeric duration ends the job with an empty list, and the
                // finally block still releases the retriever.
                val durationMs = durationStr?.toLongOrNull() ?: return@launch
                val durationUs = durationMs * 1000L
                val count = frameCount.coerceAtLeast(1)
                val frames = mutableListOf<Bitmap>()
                for (i in 0 until count) {
                    if (!isActive || version != framesVersion) break
                    // Spreads samples from 0 to the end inclusive; with a 2000 ms duration and
                    // count 5, the times are 0, 500000, 1000000, 1500000 and 2000000 µs.
                    val timeUs = if (count <= 1) 0L else i * durationUs / (count - 1)
                    val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    if (frame != null) {
                        if (!isActive || version != framesVersion) break
                        frames.add(frame)
                        val snapshot = frames.toList()
                        // The version is checked again on the main thread right before writing,
                        // and each publish sends a copy, so later adds never change a list that
                        // was already emitted.
                        val published = withContext(Dispatchers.Main) {
                            if (version == framesVersion) {
                                _videoFrames.value = snapshot
                                true
                            } else {
                                false
                            }
                        }
                        if (!published) break
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 抽帧失败忽略
            } finally {
                retriever.release()
            }
        }
    }

    fun updateSelectedTemplate(template: PipTemplate?) {
        _selectedTemplate.value = template
    }

    fun updateAlbumBitmap(bitmap: Bitmap?) {
        _albumBitmap.value = bitmap
    }

    fun updateAlbumVideoPath(path: String?) {
        _albumVideoPath.value = path
    }

    fun updateSubtitleDurationMs(ms: Long) {
        _subtitleDurationMs.value = ms
    }

    fun reset() {
        _selectedTemplate.value = null
        _albumBitmap.value = null
        _albumVideoPath.value = null
        // Bumping the version stops any running frame job at its next check, even before the
        // cancellation takes effect.
        framesVersion++
        framesJob?.cancel()
        framesJob = null
        framesPath = null
        _videoFrames.value = emptyList()
    }
}
