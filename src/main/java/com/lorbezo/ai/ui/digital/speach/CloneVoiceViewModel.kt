/*
 * Drives a voice-cloning screen: on creation it loads recording settings in the background and
 * exposes them as state flows that start from built-in defaults. A submission uploads a local
 * recording through the repository to get a URL, then asks the repository to generate audio from
 * that URL. The result comes back on the main thread, either as a success callback or as an error
 * value that stays set until cleared. An uploading flag covers the whole attempt.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CloneVoiceViewModel : ViewModel() {

    private val repository = DigitalHumanRepository()

    /**
     * True from the moment a submission is accepted until its result is delivered on the main
     * thread; uploadVoice also reads it to ignore a second call while one is running.
     */
    private val _isVoiceUploading = MutableStateFlow(false)
    val isVoiceUploading: StateFlow<Boolean> = _isVoiceUploading.asStateFlow()

    /** 克隆音频提交失败信息 */
    private val _voiceUploadError = MutableStateFlow<CloneVoiceUploadError?>(null)
    val voiceUploadError: StateFlow<CloneVoiceUploadError?> = _voiceUploadError.asStateFlow()

    // 后台配置：克隆读音文本、录音长度、温馨提醒（默认值用于接口失败兜底）
    private val _audioText = MutableStateFlow(DEFAULT_AUDIO_TEXT)
    val audioText: StateFlow<String> = _audioText.asStateFlow()

    /**
     * No config field is applied to this value, so it keeps its default of 10.
     */
    private val _minRecordSeconds = MutableStateFlow(DEFAULT_MIN_SECONDS)
    val minRecordSeconds: StateFlow<Int> = _minRecordSeconds.asStateFlow()

    private val _maxRecordSeconds = MutableStateFlow(DEFAULT_MAX_SECONDS)
    val maxRecordSeconds: StateFlow<Int> = _maxRecordSeconds.asStateFlow()

    private val _warmReminderTitle = MutableStateFlow(DEFAULT_WARM_REMINDER_TITLE)
    val warmReminderTitle: StateFlow<String> = _warmReminderTitle.asStateFlow()

    private val _warmReminderContent = MutableStateFlow(DEFAULT_WARM_REMINDER_CONTENT)
    val warmReminderContent: StateFlow<String> = _warmReminderContent.asStateFlow()

    /**
     * The config loads once per ViewModel instance and a failed load is not retried, so the
     * defaults remain.
     */
    init {
        loadAudioConfig()
    }

    private fun loadAudioConfig() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Every failure path (nonzero code, error response, network error or thrown
                // exception) only logs, so the flows keep the values they already had.
                when (val response = repository.getAudioConfig()) {
                    is ApiResponse.Success -> {
                        val body = response.data
                        if (body.code == 0) {
                            applyConfig(body.data)
                        } else {
                            LogUtil.e(TAG, "audio config code != 0: ${body.msg}")
                        }
                    }
                    is ApiResponse.Error -> {
                        LogUtil.e(TAG, "audio config error: ${response.message}")
                    }
                    is ApiResponse.NetworkError -> {
                        LogUtil.e(TAG, "audio config network error")
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "load audio config exception: ${e.message}", e)
            }
        }
    }

    /**
     * A value is overridden only when the server sends a usable one: blank text and a non-positive
     * maximum are ignored, so a maxRecordingTime of 0 leaves the maximum at 60.
     */
    private fun applyConfig(config: DigitalHumanAudioConfigResponse?) {
        if (config == null) return
        config.readingText?.takeIf { it.isNotBlank() }?.let { _audioText.value = it }
        config.maxRecordingTime?.takeIf { it > 0 }?.let { _maxRecordSeconds.value = it }
        config.warmReminderTitle?.takeIf { it.isNotBlank() }?.let { _warmReminderTitle.value = it }
        config.warmReminderContent?.takeIf { it.isNotBlank() }?.let { _warmReminderContent.value = it }
    }

    /**
     * The check and the flag write happen before launching, so a second tap during an upload is
     * dropped, not queued.
     */
    fun uploadVoice(filePath: String, onSuccess: () -> Unit) {
        if (_isVoiceUploading.value) return
        _isVoiceUploading.value = true
        _voiceUploadError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            // Holds the single outcome of both steps, so resetting the flag and delivering the
            // result happen in one place after the try block.
            var uploadError: CloneVoiceUploadError? = null
            try {
                val ossUrl = repository.uploadVoiceToOSS(filePath)
                when (val result = repository.generateAudio(ossUrl)) {
                    is ApiResponse.Success -> {
                        // A Success transport result can still be a business failure: code 5 with
                        // a blank msg becomes CloneVoiceUploadError(5, "声音提交失败").
                        if (result.data.code != 0) {
                            val msg = if (result.data.msg.isNotBlank()) result.data.msg else "声音提交失败"
                            uploadError = CloneVoiceUploadError(code = result.data.code, message = msg)
                        }
                    }
                    is ApiResponse.Error -> {
                        uploadError = CloneVoiceUploadError(
                            code = result.code,
                            message = result.message ?: "声音提交失败"
                        )
                    }
                    is ApiResponse.NetworkError -> {
                        uploadError = CloneVoiceUploadError(code = null, message = "网络异常，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "声音上传失败: ${e.message}", e)
                uploadError = CloneVoiceUploadError(code = null, message = e.message ?: "上传失败")
            }
            // Switching to Main keeps onSuccess on the UI thread, and the flag is cleared first so
            // the UI is idle again before it reacts.
            withContext(Dispatchers.Main) {
                _isVoiceUploading.value = false
                val err = uploadError
                if (err != null) {
                    _voiceUploadError.value = err
                } else {
                    onSuccess()
                }
            }
        }
    }

    /**
     * The error stays set until this runs or a new submission starts, so the UI should clear it
     * after showing it.
     */
    fun clearVoiceUploadError() {
        _voiceUploadError.value = null
    }

    companion object {
        private const val TAG = "CloneVoiceViewModel"
        private const val DEFAULT_AUDIO_TEXT = "我正在复刻我的声音，录制10秒左右就可以了。现在周围环境安静无杂音，我状态放松，表达自然流畅，录制时情绪风格统一。之后只需要录入文字就可以生成视频了，真的太方便了。"
        private const val DEFAULT_MIN_SECONDS = 10
        private const val DEFAULT_MAX_SECONDS = 60
        private const val DEFAULT_WARM_REMINDER_TITLE = "温馨提示"
        private const val DEFAULT_WARM_REMINDER_CONTENT = "1.录制过程中，请保持环境安静。\n2.请按文字内容、正常语速朗读。\n3.请按期望的语气朗读，语气也会被克隆。\n4.首次克隆声音免费，之后每次克隆消耗80积分。"
    }
}
