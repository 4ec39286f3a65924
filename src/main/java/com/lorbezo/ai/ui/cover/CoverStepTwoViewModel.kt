/*
 * Extracts evenly spaced frames from a video on the IO dispatcher and exposes them, the selected
 * index and a busy flag as StateFlows. loadFrames resets all three, cancels any earlier job and
 * starts a new one tagged with a version number. cancelLoadFramesAndClear also bumps that number,
 * so an older job still decoding stops publishing. Frames are published one at a time as they
 * decode.
 */
package com.lorbezo.ai.ui.cover

import android.media.MediaMetadataRetriever
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CoverStepTwoViewModel : ViewModel() {

    private val _frames = MutableStateFlow<List<CoverFrame>>(emptyList())
    val frames: StateFlow<List<CoverFrame>> = _frames.asStateFlow()

    private val _selectedIndex = MutableStateFlow(0)
    val selectedIndex: StateFlow<Int> = _selectedIndex.asStateFlow()

    private val _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()

    @Volatile
    private var loadVersion: Int = 0
    private var loadJob: Job? = null

    fun loadFrames(videoPath: String, frameCount: Int = 15) {
        if (videoPath.isEmpty()) return
        loadVersion++
        val myVersion = loadVersion
        loadJob?.cancel()
        _frames.value = emptyList()
        _selectedIndex.value = 0
        _isParsing.value = true
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                try {
                    retriever.setDataSource(videoPath)
                    val durationStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION
                    ) ?: return@launch
                    val durationMs = durationStr.toLongOrNull() ?: return@launch
                    val frames = mutableListOf<CoverFrame>()
                    val loadCount = frameCount.coerceAtLeast(1)
                    val durationUs = durationMs * 1000L
                    // Skips the first 900 ms only when the video is longer than that. For 10,000
                    // ms and 15 frames, firstUs is 900,000 and range is 9,100,000, so frame 1
                    // lands at 1,506,666 µs and the last at 9,393,333. A 500 ms clip starts at 0.
                    val firstUs = if (durationMs > 900) 900_000L.coerceAtMost(durationUs) else 0L
                    val range = (durationUs - firstUs).coerceAtLeast(1L)
                    for (i in 0 until loadCount) {
                        // Cancellation is not observed during the synchronous getFrameAtTime call,
                        // so the version check also ends this job once a newer load or a clear has
                        // run.
                        if (!isActive || myVersion != loadVersion) return@launch
                        val timeUs = firstUs + range * i / loadCount
                        val bmp = retriever.getFrameAtTime(
                            timeUs,
                            MediaMetadataRetriever.OPTION_CLOSEST
                        )
                        if (bmp != null) {
                            if (!isActive || myVersion != loadVersion) return@launch
                            frames.add(CoverFrame(index = frames.size, timeUs = timeUs, bitmap = bmp))
                            // Publishes a copy so the UI shows frames as they arrive while later
                            // adds to the local list leave the emitted value unchanged.
                            _frames.value = frames.map { it }
                        }
                    }
                    if (frames.isNotEmpty()) {
                        _frames.value = frames
                        // Keeps a selection made during loading inside the final list.
                        _selectedIndex.value = _selectedIndex.value.coerceIn(0, frames.size - 1)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the general catch below.
                    throw e
                } catch (_: Exception) {
                    // 抽帧失败时忽略异常，保留已解析出的帧
                }
            } finally {
                retriever.release()
                // Only the latest load clears the flag, so a stale job ending late cannot hide a
                // newer load's progress; the early returns reach here too.
                if (myVersion == loadVersion) _isParsing.value = false
            }
        }
    }

    /** 取消当前加载并清空帧、解析状态 */
    fun cancelLoadFramesAndClear() {
        loadVersion++
        loadJob?.cancel()
        loadJob = null
        _frames.value = emptyList()
        _selectedIndex.value = 0
        _isParsing.value = false
    }

    fun selectIndex(index: Int) {
        if (index < 0) return
        val size = _frames.value.size
        if (size == 0) return
        _selectedIndex.value = index.coerceAtMost(size - 1)
    }

}
