/*
 * Keeps the chosen watermark type as observable state, applies a new choice at once to that state
 * and to local storage, then saves it to the server on a background coroutine. A failed save
 * restores the previous type in both places and publishes an error message. A failure here is a
 * non-success response code, an error response, a network error or a thrown exception. The saving
 * flag blocks further selections until the request finishes.
 */
package com.lorbezo.ai.ui.watermark

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.util.Constants
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 水印设置 ViewModel
 */
class WatermarkViewModel : ViewModel() {
    
    companion object {
        private const val TAG = "WatermarkViewModel"
    }
    
    private val repository = WatermarkRepository()
    
    /**
     * Starts from the type last saved locally, read synchronously when the ViewModel is created.
     */
    private val _selectedType = MutableStateFlow(WatermarkType.fromValue(repository.getLocalWatermarkType()))
    val selectedType: StateFlow<WatermarkType> = _selectedType.asStateFlow()
    
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    /**
     * 选择水印类型并尝试同步到服务器
     */
    fun selectWatermark(type: WatermarkType) {
        // Ignoring taps while a save runs keeps only one request in flight, so a rollback cannot
        // restore a type that a later selection has already replaced.
        if (_isSaving.value) return
        
        val previousType = _selectedType.value
        
        if (previousType == type) return
        
        _selectedType.value = type
        repository.saveLocalWatermarkType(type.value)
        _isSaving.value = true
        _errorMessage.value = null
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The server receives only a flag, true for the AI type and false for every other
                // type.
                when (val result = repository.saveWatermarkConfig(type == WatermarkType.AI)) {
                    is ApiResponse.Success -> {
                        val data = result.data
                        if (data.code != Constants.REQUCEST_SUCCESS_CODE) {
                            rollback(previousType, data.msg?.takeIf { it.isNotBlank() } ?: "保存失败")
                        }
                    }
                    is ApiResponse.Error -> {
                        rollback(previousType, result.message ?: "保存失败")
                    }
                    is ApiResponse.NetworkError -> {
                        rollback(previousType, "网络异常，请稍后重试")
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "保存水印设置失败: ${e.message}", e)
                rollback(previousType, e.message ?: "保存失败")
            } finally {
                // Runs after success, rollback or exception alike, which lets selectWatermark
                // accept the next choice.
                _isSaving.value = false
            }
        }
    }
    
    private fun rollback(previousType: WatermarkType, message: String) {
        _selectedType.value = previousType
        repository.saveLocalWatermarkType(previousType.value)
        _errorMessage.value = message
    }
    
    /**
     * 清除错误信息
     */
    fun clearError() {
        _errorMessage.value = null
    }
}
