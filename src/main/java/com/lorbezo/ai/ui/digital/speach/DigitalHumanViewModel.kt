/*
 * Holds the state of a digital-human creation page: uploaded images and videos with their
 * selections, the chosen voice, the script text, point estimates and video generation requests.
 * Public methods check a busy flag, then launch on Dispatchers.IO in viewModelScope and call
 * DigitalHumanRepository. Each ApiResponse becomes either a state update or a RuntimeException,
 * and the catch block turns that exception into an error flow. After an upload or delete, the list
 * is reloaded under a per-list Mutex. The apply methods then choose the selection in this order: a
 * preferred mediaId, then the previous selection, then the id stored in MMKV. isUploading is
 * shared by image and video upload and delete and by voice delete, so only one of these runs at a
 * time.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each piece of UI state is a pair: a private MutableStateFlow written from the IO coroutines and
 * a read-only StateFlow view for the page.
 */
class DigitalHumanViewModel : ViewModel() {
    private val repository = DigitalHumanRepository()

    /**
     * Full image items stay private; the page reads only uploadedImageUrls and selectedImageIndex,
     * while mediaId is kept here for persisting the selection and for deleteImage.
     */
    private val _uploadedImages = MutableStateFlow<List<DigitalHumanImageOrVideoItem>>(emptyList())
    private val _uploadedVideos = MutableStateFlow<List<DigitalHumanImageOrVideoItem>>(emptyList())

    /**
     * Index-aligned with the item list; a null mediaUrl becomes an empty string so positions still
     * match.
     */
    private val _uploadedImageUrls = MutableStateFlow<List<String>>(emptyList())
    val uploadedImageUrls: StateFlow<List<String>> = _uploadedImageUrls.asStateFlow()

    /**
     * -1 means no selection; only selectImage and applyImageList write it.
     */
    private val _selectedImageIndex = MutableStateFlow(-1)
    val selectedImageIndex: StateFlow<Int> = _selectedImageIndex.asStateFlow()

    private val _uploadedVideoUrls = MutableStateFlow<List<String>>(emptyList())
    val uploadedVideoUrls: StateFlow<List<String>> = _uploadedVideoUrls.asStateFlow()

    val uploadedVideos: StateFlow<List<DigitalHumanImageOrVideoItem>> = _uploadedVideos.asStateFlow()

    private val _selectedVideoIndex = MutableStateFlow(-1)
    val selectedVideoIndex: StateFlow<Int> = _selectedVideoIndex.asStateFlow()

    /**
     * Shared busy flag: uploadImage, uploadVideo, deleteImage, deleteVideo and deleteSelectedVoice
     * each return early while it is true.
     */
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /**
     * Collects messages from uploads, deletions and image, video and voice list loads; cleared by
     * clearUploadError or at the start of a guarded operation.
     */
    private val _uploadError = MutableStateFlow<String?>(null)
    val uploadError: StateFlow<String?> = _uploadError.asStateFlow()

    /**
     * Kept apart from uploadError so a failed generation can carry the server code; reset at the
     * start of generateVideo and by clearGenerateVideoError.
     */
    private val _generateVideoError = MutableStateFlow<GenerateVideoError?>(null)
    val generateVideoError: StateFlow<GenerateVideoError?> = _generateVideoError.asStateFlow()

    private val _isGeneratingVideo = MutableStateFlow(false)
    val isGeneratingVideo: StateFlow<Boolean> = _isGeneratingVideo.asStateFlow()
    /**
     * Guards estimatePoints against re-entry; estimatePoints also refuses to start while a
     * generation is running.
     */
    private val _isEstimatingPoints = MutableStateFlow(false)
    val isEstimatingPoints: StateFlow<Boolean> = _isEstimatingPoints.asStateFlow()

    private val _scriptText = MutableStateFlow("")
    val scriptText: StateFlow<String> = _scriptText.asStateFlow()

    /**
     * Last loaded voice list; not exposed, and replaced wholesale by applyVoiceList and
     * clearSelectedVoice.
     */
    private val _audioItems = MutableStateFlow<List<DigitalHumanAudioItem>>(emptyList())
    private val _selectedVoiceUrl = MutableStateFlow<String?>(null)
    val selectedVoiceUrl: StateFlow<String?> = _selectedVoiceUrl.asStateFlow()

    /**
     * Null when no list voice is chosen or the URL was set by hand through updateSelectedVoiceUrl;
     * deleteSelectedVoice then only clears local state.
     */
    private val _selectedAudioId = MutableStateFlow<String?>(null)
    val selectedAudioId: StateFlow<String?> = _selectedAudioId.asStateFlow()

    /**
     * Plain var read and written only in refreshPageIfNeeded, on the caller's thread.
     */
    private var hasLoadedMediaLists = false

    /**
     * Each Mutex serializes one list's fetch-and-apply, so two reloads of the same list cannot
     * interleave; the separate locks let image and video reloads run in parallel.
     */
    private val imageListMutex = Mutex()
    private val videoListMutex = Mutex()

    /**
     * Two steps: upload the file to OSS to get a URL, then save that URL on the server, which
     * returns a mediaId; then reload the list with that id preferred. Any failure along the way is
     * thrown and handled by the catch block.
     */
    fun uploadImage(filePath: String) {
        // The flag is checked and set before launch, on the caller's thread, so a second tap
        // returns before any coroutine starts.
        if (_isUploading.value) return

        _isUploading.value = true
        _uploadError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val imageUrl = repository.uploadImageToOSS(filePath)

                val saveResult = repository.saveImage(imageUrl)
                when (saveResult) {
                    is ApiResponse.Success -> {
                        val resultBean = saveResult.data
                        if (resultBean.code == 0) {
                            val mediaId = resultBean.data.mediaId
                            // Passing the new mediaId makes applyImageList select the just-saved
                            // image over the older selection; a failed reload here is reported as
                            // an upload failure.
                            fetchImageListInternal(mediaId)
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "保存图片失败" }
                            )
                        }
                    }

                    is ApiResponse.Error -> {
                        throw RuntimeException(saveResult.message ?: "保存图片失败")
                    }

                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }

                // Reset only after the reload finishes, so the busy state also covers the list
                // refresh.
                _isUploading.value = false
            } catch (e: Exception) {
                LogUtil.e(TAG, "图片上传失败: ${e.message}", e)
                _isUploading.value = false
                _uploadError.value = e.message ?: "上传失败"
            }
        }
    }


    /**
     * An out-of-range index is ignored; a valid one is stored and its mediaId persisted so a later
     * applyImageList can restore it.
     */
    fun selectImage(index: Int) {

        if (index >= 0 && index < _uploadedImages.value.size) {
            _selectedImageIndex.value = index
            persistSelectedImageId(_uploadedImages.value[index].mediaId)
        }
    }

    /**
     * Same two-step flow as uploadImage, using the video endpoints and videoListMutex; the saved
     * video becomes the selection after the reload.
     */
    fun uploadVideo(filePath: String) {
        if (_isUploading.value) return

        _isUploading.value = true
        _uploadError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val videoUrl = repository.uploadVideoToOSS(filePath)

                val saveResult = repository.saveVideo(videoUrl)
                when (saveResult) {
                    is ApiResponse.Success -> {
                        val resultBean = saveResult.data
                        if (resultBean.code == 0) {
                            val mediaId = resultBean.data.mediaId
                            fetchVideoListInternal(mediaId)
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "保存视频失败" }
                            )
                        }
                    }

                    is ApiResponse.Error -> {
                        throw RuntimeException(saveResult.message ?: "保存视频失败")
                    }

                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }

                _isUploading.value = false
            } catch (e: Exception) {
                LogUtil.e(TAG, "视频上传失败: ${e.message}", e)
                _isUploading.value = false
                _uploadError.value = e.message ?: "上传失败"
            }
        }
    }

    fun selectVideo(index: Int) {
        if (index >= 0 && index < _uploadedVideos.value.size) {
            _selectedVideoIndex.value = index
            persistSelectedVideoId(_uploadedVideos.value[index].mediaId)
        }
    }

    /**
     * The index is resolved to an item before launching, so the request targets the item seen at
     * tap time; a null mediaId is sent as an empty string.
     */
    fun deleteImage(index: Int) {
        if (_isUploading.value) return

        val item = _uploadedImages.value.getOrNull(index) ?: return

        _isUploading.value = true
        _uploadError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.deleteImage(item.mediaId ?: "")
                when (result) {
                    is ApiResponse.Success -> {
                        val resultBean = result.data
                        // Success needs both code 0 and data exactly true; anything else takes the
                        // error path with the server message.
                        if (resultBean.code == 0 && resultBean.data == true) {
                            // No preferred id: if the deleted item was selected, its id is missing
                            // from the new list, so the selection falls back to index 0. Example:
                            // with [A,B,C] and C selected, deleting C gives [A,B] with index 0.
                            fetchImageListInternal()
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "删除图片失败" }
                            )
                        }
                    }

                    is ApiResponse.Error -> {
                        throw RuntimeException(result.message ?: "删除图片失败")
                    }

                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }
                _isUploading.value = false
            } catch (e: Exception) {
                LogUtil.e(TAG, "图片删除失败: ${e.message}", e)
                _isUploading.value = false
                _uploadError.value = e.message ?: "删除失败"
            }
        }
    }

    /**
     * Does not touch isUploading, so it can overlap an upload; imageListMutex orders their list
     * writes.
     */
    fun fetchImageList() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                fetchImageListInternal()
            } catch (e: Exception) {
                LogUtil.e(TAG, "加载图片列表失败: ${e.message}", e)
                _uploadError.value = e.message ?: "加载图片列表失败"
            }
        }
    }

    /**
     * Mirrors deleteImage for videos and reloads through fetchVideoListInternal.
     */
    fun deleteVideo(index: Int) {
        if (_isUploading.value) return

        val item = _uploadedVideos.value.getOrNull(index) ?: return

        _isUploading.value = true
        _uploadError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.deleteVideo(item.mediaId ?: "")
                when (result) {
                    is ApiResponse.Success -> {
                        val resultBean = result.data
                        if (resultBean.code == 0 && resultBean.data == true) {
                            fetchVideoListInternal()
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "删除视频失败" }
                            )
                        }
                    }

                    is ApiResponse.Error -> {
                        throw RuntimeException(result.message ?: "删除视频失败")
                    }

                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }
                _isUploading.value = false
            } catch (e: Exception) {
                LogUtil.e(TAG, "视频删除失败: ${e.message}", e)
                _isUploading.value = false
                _uploadError.value = e.message ?: "删除失败"
            }
        }
    }

    fun fetchVideoList() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                fetchVideoListInternal()
            } catch (e: Exception) {
                LogUtil.e(TAG, "加载视频列表失败: ${e.message}", e)
                _uploadError.value = e.message ?: "加载视频列表失败"
            }
        }
    }

    /**
     * The lock spans both the request and applyImageList, so list and selection always come from a
     * single response; any non-success outcome is thrown for the caller to report.
     */
    private suspend fun fetchImageListInternal(preferredImageId: String? = null): Unit = imageListMutex.withLock {
        val result = repository.getImageList()
        when (result) {
            is ApiResponse.Success -> {
                val resultBean = result.data
                if (resultBean.code == 0) {
                    val images = resultBean.data
                    applyImageList(images, preferredImageId)
                } else {
                    throw RuntimeException(
                        resultBean.msg.ifBlank { "加载图片列表失败" }
                    )
                }
            }

            is ApiResponse.Error -> {
                throw RuntimeException(result.message ?: "加载图片列表失败")
            }

            is ApiResponse.NetworkError -> {
                throw RuntimeException("网络异常，请稍后重试")
            }
        }
    }

    /**
     * Video counterpart of fetchImageListInternal, under videoListMutex.
     */
    private suspend fun fetchVideoListInternal(preferredVideoId: String? = null): Unit = videoListMutex.withLock {
        val result = repository.getVideoList()
        when (result) {
            is ApiResponse.Success -> {
                val resultBean = result.data
                if (resultBean.code == 0) {
                    val videos = resultBean.data
                    applyVideoList(videos, preferredVideoId)
                } else {
                    throw RuntimeException(
                        resultBean.msg.ifBlank { "加载视频列表失败" }
                    )
                }
            }

            is ApiResponse.Error -> {
                throw RuntimeException(result.message ?: "加载视频列表失败")
            }

            is ApiResponse.NetworkError -> {
                throw RuntimeException("网络异常，请稍后重试")
            }
        }
    }

    /**
     * Example: preferred id null, old selection index 1 in [A,B] gives captured id B; a new list
     * [C,B,A] gives index 1. With nothing captured the index is 0, and an empty list gives -1 and
     * clears the stored id.
     */
    private fun applyImageList(
        images: List<DigitalHumanImageOrVideoItem>,
        preferredImageId: String? = null
    ) {
        // Read before anything is overwritten; a blank value counts as absent, matching the empty
        // string written by clearPersistedSelectedImageId.
        val persistedMediaId = MMKVUtils.getString(KEY_SELECTED_IMAGE_ID)?.takeIf { it.isNotBlank() }
        // Taken before _uploadedImages is replaced, because afterwards the old index would point
        // into the new list; getOrNull turns -1 into null.
        val oldSelectedMediaId = _uploadedImages.value.getOrNull(_selectedImageIndex.value)?.mediaId

        val capturedMediaId: String? = preferredImageId
            ?: oldSelectedMediaId
            ?: persistedMediaId

        _uploadedImages.value = images
        _uploadedImageUrls.value = images.map { it.mediaUrl ?: "" }

        val newSelectedIndex = if (images.isEmpty()) {
            -1
        } else if (capturedMediaId.isNullOrBlank()) {
            0
        } else {
            val idx = images.indexOfFirst { it.mediaId == capturedMediaId }
            // A captured id missing from the new list falls back to the first item rather than to
            // no selection.
            if (idx >= 0) idx else 0
        }
        _selectedImageIndex.value = newSelectedIndex

        // Stores the id actually chosen, so a fallback to index 0 replaces the stored id; a blank
        // mediaId is skipped by persistSelectedImageId and the previous value stays.
        if (_selectedImageIndex.value >= 0) {
            persistSelectedImageId(images[_selectedImageIndex.value].mediaId)
        } else {
            clearPersistedSelectedImageId()
        }
    }

    /**
     * Same selection rules as applyImageList, with KEY_SELECTED_VIDEO_ID and the video flows.
     */
    private fun applyVideoList(
        videos: List<DigitalHumanImageOrVideoItem>,
        preferredVideoId: String? = null
    ) {
        val persistedMediaId = MMKVUtils.getString(KEY_SELECTED_VIDEO_ID)?.takeIf { it.isNotBlank() }
        val oldSelectedMediaId = _uploadedVideos.value.getOrNull(_selectedVideoIndex.value)?.mediaId
        val capturedMediaId: String? = preferredVideoId
            ?: oldSelectedMediaId
            ?: persistedMediaId

        _uploadedVideos.value = videos
        _uploadedVideoUrls.value = videos.map { it.mediaUrl ?: "" }

        val newSelectedIndex = if (videos.isEmpty()) {
            -1
        } else if (capturedMediaId.isNullOrBlank()) {
            0
        } else {
            val idx = videos.indexOfFirst { it.mediaId == capturedMediaId }
            if (idx >= 0) idx else 0
        }
        _selectedVideoIndex.value = newSelectedIndex

        if (_selectedVideoIndex.value >= 0) {
            persistSelectedVideoId(videos[_selectedVideoIndex.value].mediaId)
        } else {
            clearPersistedSelectedVideoId()
        }
    }

    /**
     * Null or blank ids are never written, so the stored value changes only to a real id or
     * through the explicit clear.
     */
    private fun persistSelectedImageId(imageId: String?) {
        if (!imageId.isNullOrBlank()) {
            MMKVUtils.put(KEY_SELECTED_IMAGE_ID, imageId)
        }
    }

    /**
     * The empty string is the cleared state; readers treat blank as absent through takeIf.
     */
    private fun clearPersistedSelectedImageId() {
        MMKVUtils.put(KEY_SELECTED_IMAGE_ID, "")
    }

    private fun persistSelectedVideoId(videoId: String?) {
        if (!videoId.isNullOrBlank()) {
            MMKVUtils.put(KEY_SELECTED_VIDEO_ID, videoId)
        }
    }

    private fun clearPersistedSelectedVideoId() {
        MMKVUtils.put(KEY_SELECTED_VIDEO_ID, "")
    }

    fun clearUploadError() {
        _uploadError.value = null
    }

    /**
     * Loads the image and video lists the first time the page asks, and reloads the voice list on
     * every call, e.g. when coming back from the clone-voice route with a new voice.
     */
    fun refreshPageIfNeeded() {
        if (!hasLoadedMediaLists) {
            hasLoadedMediaLists = true
            fetchImageList()
            fetchVideoList()
        }
        fetchVoiceList()
    }

    /**
     * The two keys name the MMKV entries that keep the selected image and video ids across
     * launches.
     */
    companion object {
        private const val KEY_SELECTED_IMAGE_ID = "digital_selected_image_id"
        private const val KEY_SELECTED_VIDEO_ID = "digital_selected_video_id"

        private const val TAG = "DigitalHumanViewModel"
        private const val CHAR_RLO = '\u202E'
        private const val CHAR_PDF = '\u202C'
        /**
         * Applied in updateScriptText after sanitizing; take counts UTF-16 chars, not code points.
         */
        const val MAX_SCRIPT_LENGTH = 900

        // Text inside an RLO...PDF run is reversed back into logical order; all other
        // bidi control and invisible format characters are dropped.
        fun sanitizeScriptText(text: String): String {
            // Example: "ab" + RLO + "xyz" + PDF + "c" gives "abzyxc". Format characters nested
            // inside the run are dropped too.
            if (text.isEmpty()) return text
            // Sized to the input, because the output is never longer than it.
            val out = StringBuilder(text.length)
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c == CHAR_RLO -> {
                        i++
                        val inner = StringBuilder()
                        // Without a closing PDF, the run extends to the end of the text and all of
                        // it is reversed.
                        while (i < text.length && text[i] != CHAR_PDF) {
                            val ic = text[i]
                            if (!isBidiOrInvisibleFormatChar(ic)) inner.append(ic)
                            i++
                        }
                        // java.lang.StringBuilder.reverse keeps surrogate pairs in order, so
                        // characters outside the BMP survive the reversal.
                        out.append(inner.reverse())
                        // Consumes the closing PDF only when one was found, so it is never copied.
                        if (i < text.length && text[i] == CHAR_PDF) i++
                    }
                    // Stray format characters outside a run, including a lone PDF, are skipped
                    // without output.
                    isBidiOrInvisibleFormatChar(c) -> i++
                    else -> { out.append(c); i++ }
                }
            }
            return out.toString()
        }

        /**
         * The set also contains RLO and PDF, so both are dropped wherever they are not handled as
         * run delimiters.
         */
        private fun isBidiOrInvisibleFormatChar(c: Char): Boolean =
            when (c) {
                '\u202A', '\u202B', '\u202C', '\u202D', '\u202E',
                '\u2066', '\u2067', '\u2068', '\u2069',
                '\u200B', '\u200C', '\u200D', '\u200E', '\u200F',
                '\u2060', '\uFEFF' -> true
                else -> false
            }
    }

    fun updateScriptText(text: String) {
        // Sanitizing comes first so removed invisible characters do not count against the cap.
        // Example: 905 chars with 10 zero-width ones keeps all 895 visible chars.
        _scriptText.value = sanitizeScriptText(text).take(MAX_SCRIPT_LENGTH)
    }

    /**
     * Uses the given text, not scriptText, and counts only non-whitespace chars. Video: 499 gives
     * 5 and 500 gives 10. Otherwise: 300 gives 30, 301 gives 45, 401 gives 50.
     */
    fun estimateGenerateMinutes(text: String, isVideoDigitalHuman: Boolean): Long {
        val len = text.count { !it.isWhitespace() }
        return if (isVideoDigitalHuman) {
            when {
                len <= 499 -> 5L
                else -> 10L
            }
        } else {
            when {
                len <= 300 -> 30L
                len <= 400 -> 45L
                else -> 50L
            }
        }
    }


    /**
     * Clearing the audio id marks the voice as not coming from the list, so deleteSelectedVoice
     * then only clears locally.
     */
    fun updateSelectedVoiceUrl(url: String?){
        _selectedVoiceUrl.value = url
        _selectedAudioId.value = null
    }

    /**
     * Exactly one callback runs on Main: onSuccess when code is 0 and estimatedPoints is non-null,
     * otherwise onFailure. Failures are only logged, never put into an error flow, and isUploading
     * is not checked.
     */
    fun estimatePoints(
        mediaUrl: String,
        text: String,
        onSuccess: (estimatedPoints: Int) -> Unit,
        onFailure: () -> Unit
    ) {
        if (_isEstimatingPoints.value || _isGeneratingVideo.value) return
        _isEstimatingPoints.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // Set before onSuccess runs, so the finally block does not also call onFailure, even
            // if onSuccess throws.
            var succeeded = false
            try {
                val request = EstimatePointsRequest(mediaUrl, text)
                val response = repository.estimatePoints(request)
                when (response) {
                    is ApiResponse.Success -> {
                        val result = response.data
                        val estimatedPoints = if (result.code == 0) result.data.estimatedPoints else null
                        if (estimatedPoints != null) {
                            succeeded = true
                            withContext(Dispatchers.Main) { onSuccess(estimatedPoints) }
                        } else {
                            LogUtil.e(TAG, "积分消耗预估失败: code=${result.code}, msg=${result.msg}")
                        }
                    }
                    is ApiResponse.Error -> {
                        LogUtil.e(TAG, "积分消耗预估失败: code=${response.code}, msg=${response.message}")
                    }
                    is ApiResponse.NetworkError -> {
                        LogUtil.e(TAG, "积分消耗预估失败: 网络异常")
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "积分消耗预估失败: ${e.message}", e)
            } finally {
                // Cleared on every path before onFailure runs, so the failure callback can start a
                // new estimate.
                _isEstimatingPoints.value = false
                if (!succeeded) {
                    withContext(Dispatchers.Main) { onFailure() }
                }
            }
        }
    }

    /**
     * On code 0, onSuccess runs on Main with the id from the response. Every other outcome goes to
     * generateVideoError, with the server code when there is one. The request's fourth argument is
     * always null here.
     */
    fun generateVideo(
        audioId: String,
        mediaUrl: String,
        text: String,
        scriptId: Int? = null,
        forceGenerate: Int = 0,
        onSuccess: (id: Long?) -> Unit
    ) {
        // Guards only against a second generation; a running estimate does not block it, although
        // estimatePoints checks for a running generation.
        if (_isGeneratingVideo.value) return
        _isGeneratingVideo.value = true
        _uploadError.value = null
        _generateVideoError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = GenerateVideoRequest(
                    audioId,
                    mediaUrl,
                    text,
                    null,
                    scriptId,
                    forceGenerate
                )

                val response = repository.generateVideo(request)
                when (response) {
                    is ApiResponse.Success -> {
                        val result = response.data
                        if (result.code == 0) {
                            withContext(Dispatchers.Main) {
                                onSuccess(result.data!!.id)
                            }
                        } else {
                            // Keeps the server code alongside its message so the page can tell
                            // failure kinds apart.
                            _generateVideoError.value = GenerateVideoError(result.code, result.msg)
                        }
                    }
                    is ApiResponse.Error -> {
                        _generateVideoError.value = GenerateVideoError(response.code, response.message ?: "")
                    }
                    is ApiResponse.NetworkError -> {
                        _generateVideoError.value = GenerateVideoError(null, "网络异常，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "视频生成提交失败: ${e.message}", e)
                _generateVideoError.value = GenerateVideoError(null, e.message ?: "视频生成提交失败")
            } finally {
                // Cleared in finally, after onSuccess has returned or any error has been set.
                _isGeneratingVideo.value = false
            }
        }
    }

    fun clearGenerateVideoError() {
        _generateVideoError.value = null
    }

    /**
     * Fire-and-forget: every outcome is only logged, with no state change and no callback.
     */
    fun removeScriptFromRecordPlan(scriptId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.removeScript(scriptId)
                when (response) {
                    is ApiResponse.Success -> {
                        val result = response.data
                        if (result.code != 0) {
                            LogUtil.w(TAG, "removeScript not success: code=${result.code}, msg=${result.msg}")
                        }
                    }
                    is ApiResponse.Error -> LogUtil.w(TAG, "removeScript error: code=${response.code}, msg=${response.message}")
                    is ApiResponse.NetworkError -> LogUtil.w(TAG, "removeScript network error")
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "removeScript exception: ${e.message}", e)
            }
        }
    }

    /**
     * Runs on every refreshPageIfNeeded and without a Mutex; each successful load resets the voice
     * to the first item, replacing any URL set through updateSelectedVoiceUrl.
     */
    fun fetchVoiceList() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.getAudioList()
                when (result) {
                    is ApiResponse.Success -> {
                        val resultBean = result.data
                        if (resultBean.code == 0) {
                            applyVoiceList(resultBean.data)
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "加载声音列表失败" }
                            )
                        }
                    }
                    is ApiResponse.Error -> {
                        throw RuntimeException(result.message ?: "加载声音列表失败")
                    }
                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "加载声音列表失败: ${e.message}", e)
                _uploadError.value = e.message ?: "加载声音列表失败"
            }
        }
    }

    /**
     * With no list voice selected, only local state is cleared: no request and no busy-flag check.
     * With an id, the audio is deleted on the server, and on success the whole local voice list is
     * emptied, not only that item; the list is not refetched.
     */
    fun deleteSelectedVoice() {
        val audioId = _selectedAudioId.value
        if (audioId == null) {
            clearSelectedVoice()
            return
        }
        if (_isUploading.value) return

        _isUploading.value = true
        _uploadError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.deleteAudio(audioId)
                when (result) {
                    is ApiResponse.Success -> {
                        val resultBean = result.data
                        // data is read directly as a Boolean, so success needs code 0 and true.
                        if (resultBean.code == 0 && resultBean.data) {
                            clearSelectedVoice()
                        } else {
                            throw RuntimeException(
                                resultBean.msg.ifBlank { "删除声音失败" }
                            )
                        }
                    }
                    is ApiResponse.Error -> {
                        throw RuntimeException(result.message ?: "删除声音失败")
                    }
                    is ApiResponse.NetworkError -> {
                        throw RuntimeException("网络异常，请稍后重试")
                    }
                }
                _isUploading.value = false
            } catch (e: Exception) {
                LogUtil.e(TAG, "删除声音失败: ${e.message}", e)
                _isUploading.value = false
                _uploadError.value = e.message ?: "删除声音失败"
            }
        }
    }

    private fun applyVoiceList(audios: List<DigitalHumanAudioItem>) {
        _audioItems.value = audios
        val first = audios.firstOrNull()
        // A non-blank voiceUrlDemo wins over voiceUrl; an empty list sets both the URL and the id
        // to null.
        _selectedVoiceUrl.value = first?.voiceUrlDemo?.takeIf { it.isNotBlank() } ?: first?.voiceUrl
        _selectedAudioId.value = first?.audioId
    }

    private fun clearSelectedVoice() {
        _audioItems.value = emptyList()
        _selectedVoiceUrl.value = null
        _selectedAudioId.value = null
    }
}
