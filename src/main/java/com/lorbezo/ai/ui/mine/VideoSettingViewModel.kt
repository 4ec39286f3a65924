/*
 * Holds the two video auto-save toggles for a settings screen, seeded from the repository's local
 * copy, and keeps them in step with a remote copy. On entry it either pushes a local edit still
 * marked pending or pulls the remote config, while each toggle change saves locally as pending and
 * then pushes. Every request runs on the IO dispatcher under syncMutex, so pushes and pulls never
 * overlap. localStateLock guards the local config, its pending flag and localRevision together,
 * and a response is written back only when those show nothing changed while the request ran.
 */
package com.lorbezo.ai.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoSettingViewModel : ViewModel() {

    /**
     * Bumped on each local write under localStateLock; a request records it first and compares
     * afterwards, so an edit made mid-request makes the response be ignored.
     */
    private var localRevision = 0L
    private val repository = VideoSettingRepository()

    /**
     * Serializes every push and pull coroutine, so each request reads the config left by the one
     * before it.
     */
    private val syncMutex = Mutex()
    private val localStateLock = Any()
    /**
     * Seeded synchronously from local storage, with isSyncing false by the toUiState default.
     */
    private val _uiState = MutableStateFlow(
        repository.getLocalConfig().toUiState(
            autoSaveLocked = repository.isCustomerCategoryLocked()
        )
    )

    val uiState: StateFlow<VideoSettingUiState> = _uiState.asStateFlow()

    fun syncOnEnter() {
        viewModelScope.launch(Dispatchers.IO) {
            syncMutex.withLock {
                // The finally below clears isSyncing even when the request throws.
                setSyncing(true)
                try {
                    // A pending flag means a local edit never reached the server, so it is pushed
                    // rather than overwritten by a pull.
                    if (repository.hasPendingSync()) {
                        pushLatestLocalConfig()
                    } else {
                        pullRemoteConfig()
                    }
                } finally {
                    setSyncing(false)
                }
            }
        }
    }

    fun setRecordVideoAutoSave(enabled: Boolean) {
        updateLocalConfig { it.copy(recordVideoAutoSave = enabled) }
    }

    fun setComposeVideoAutoSave(enabled: Boolean) {
        updateLocalConfig { it.copy(composeVideoAutoSave = enabled) }
    }

    private fun updateLocalConfig(transform: (VideoAutoSaveConfig) -> VideoAutoSaveConfig) {
        // While the customer category is locked, edits are dropped without saving or pushing.
        if (_uiState.value.autoSaveLocked) return

        synchronized(localStateLock) {
            // The transform starts from the values currently shown, so turning record on keeps
            // whatever compose value is displayed.
            val newConfig = transform(_uiState.value.toConfig())
            // Marked pending before the push, so if the push fails the next syncOnEnter retries
            // it.
            repository.saveLocalConfig(newConfig, pendingSync = true)
            localRevision++
            _uiState.update {
                it.copy(
                    recordVideoAutoSave = newConfig.recordVideoAutoSave,
                    composeVideoAutoSave = newConfig.composeVideoAutoSave
                )
            }
        }

        // Sends whatever local config is current once the mutex is acquired, so two quick toggles
        // can both push the latest state.
        viewModelScope.launch(Dispatchers.IO) {
            syncMutex.withLock {
                setSyncing(true)
                try {
                    pushLatestLocalConfig()
                } finally {
                    setSyncing(false)
                }
            }
        }
    }

    private suspend fun pullRemoteConfig() {
        // Config and revision are read together under the lock so the later comparison matches one
        // consistent snapshot.
        val (localConfig, revisionAtRequest) = synchronized(localStateLock) {
            repository.getLocalConfig() to localRevision
        }

        when (val result = repository.getRemoteConfig()) {
            is ApiResponse.Success -> {
                if (result.data.code == 0) {
                    val remote = result.data.data
                    synchronized(localStateLock) {
                        when {
                            // A server-side lock wins over any local edit: the remote config
                            // replaces the local one, pending is cleared and the UI is locked.
                            remote.customerCategoryLocked -> {
                                repository.saveLocalConfig(remote.config, pendingSync = false)
                                localRevision++
                                _uiState.update { remote.config.toUiState(isSyncing = it.isSyncing, autoSaveLocked = true) }
                            }

                            // Apply the remote config only if nothing changed locally while the request was running
                            localRevision == revisionAtRequest &&
                                    !repository.hasPendingSync() &&
                                    repository.getLocalConfig() == localConfig -> {
                                repository.saveLocalConfig(remote.config, pendingSync = false)
                                localRevision++
                                _uiState.update { remote.config.toUiState(isSyncing = it.isSyncing, autoSaveLocked = false) }
                            }
                        }
                    }
                } else {
                    // A non-zero code is only logged; local state and the pending flag stay as
                    // they were.
                    LogUtil.w("VideoSettingViewModel", "读取视频自动保存设置失败: ${result.data.msg}")
                }
            }

            is ApiResponse.Error -> LogUtil.w("VideoSettingViewModel", "读取视频自动保存设置失败: ${result.message}")
            is ApiResponse.NetworkError -> LogUtil.w("VideoSettingViewModel", "读取视频自动保存设置失败: 网络不可用")
        }
    }

    private suspend fun pushLatestLocalConfig() {
        val (config, revisionAtRequest) = synchronized(localStateLock) {
            repository.getLocalConfig() to localRevision
        }
        when (val result = repository.saveRemoteConfig(config)) {
            is ApiResponse.Success -> {
                if (result.data.code == 0) {
                    synchronized(localStateLock) {
                        // Pending is cleared only if no edit landed during the request; otherwise
                        // it stays set and the queued push sends the newer config.
                        if (localRevision == revisionAtRequest && repository.getLocalConfig() == config) {
                            repository.saveLocalConfig(config, pendingSync = false)
                        }
                    }
                } else {
                    LogUtil.w("VideoSettingViewModel", "同步视频自动保存设置失败: ${result.data.msg}")
                }
            }

            is ApiResponse.Error -> LogUtil.w("VideoSettingViewModel", "同步视频自动保存设置失败: ${result.message}")
            is ApiResponse.NetworkError -> LogUtil.w("VideoSettingViewModel", "同步视频自动保存设置失败: 网络不可用")
        }
    }

    private fun setSyncing(isSyncing: Boolean) {
        // update applies the change atomically, so toggle values written concurrently are not
        // lost.
        _uiState.update { it.copy(isSyncing = isSyncing) }
    }

    private fun VideoAutoSaveConfig.toUiState(
        isSyncing: Boolean = false,
        autoSaveLocked: Boolean = false
    ): VideoSettingUiState {
        return VideoSettingUiState(
            recordVideoAutoSave = recordVideoAutoSave,
            composeVideoAutoSave = composeVideoAutoSave,
            autoSaveLocked = autoSaveLocked,
            isSyncing = isSyncing
        )
    }

    private fun VideoSettingUiState.toConfig(): VideoAutoSaveConfig {
        // autoSaveLocked and isSyncing are left out; only the two toggles are stored or sent.
        return VideoAutoSaveConfig(
            recordVideoAutoSave = recordVideoAutoSave,
            composeVideoAutoSave = composeVideoAutoSave
        )
    }

    companion object {
        private const val TAG = "VideoSettingViewModel"
    }
}
