/*
 * Keeps the auto-save flags for recorded and composed videos in local settings and reconciles them
 * with the server. getRemoteConfig reads the user profile, stores the customer-category lock
 * locally and derives the effective flags; where the server sends no value, it falls back to the
 * local ones. saveRemoteConfig pushes both flags through the watermark save request. A local dirty
 * flag marks values that are not yet synced.
 */
package com.lorbezo.ai.ui.mine

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.mine.MineService
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.ui.watermark.WatermarkRepository
import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.VideoAutoSaveSettings

class VideoSettingRepository : BaseRepository() {
    /**
     * Created on first access, so building the repository does not create the service.
     */
    private val mineService by lazy { NetworkClient.createService(MineService::class.java) }
    private val watermarkRepository = WatermarkRepository()

    /**
     * Reads both flags from local settings only; no network call.
     */
    fun getLocalConfig(): VideoAutoSaveConfig {
        return VideoAutoSaveConfig(
            recordVideoAutoSave = VideoAutoSaveSettings.isRecordedVideoEnabled(),
            composeVideoAutoSave = VideoAutoSaveSettings.isComposedVideoEnabled()
        )
    }

    /**
     * Writes both flags locally; pendingSync records whether these values still have to be pushed
     * to the server, and hasPendingSync reports it.
     */
    fun saveLocalConfig(config: VideoAutoSaveConfig, pendingSync: Boolean) {
        VideoAutoSaveSettings.update(
            recordedVideoEnabled = config.recordVideoAutoSave,
            composedVideoEnabled = config.composeVideoAutoSave
        )
        VideoAutoSaveSettings.setDirty(pendingSync)
    }

    fun hasPendingSync(): Boolean = VideoAutoSaveSettings.isDirty()
    fun isCustomerCategoryLocked(): Boolean = VideoAutoSaveSettings.isCustomerCategoryLocked()

    suspend fun getRemoteConfig(): ApiResponse<ResultBean<RemoteVideoAutoSaveConfig>> {
        // Only a success is mapped; error and network-error responses are returned unchanged.
        return when (val response = safeApiCall<ResultBean<User>> { mineService.getUserInfo() }) {
            is ApiResponse.Success -> {
                val resultBean = response.data
                val user = resultBean.data
                val localConfig = getLocalConfig()
                val isCustomer = user.customerCategory != null
                // Runs on every successful fetch, including unlock (locked = false), so
                // isCustomerCategoryLocked reflects the last fetched profile.
                VideoAutoSaveSettings.setCustomerCategoryLocked(
                    locked = isCustomer,
                    userId = user.id,
                    categoryName = user.customerCategory?.name
                )
                // Accounts with a customer category have auto-save forced off
                val remoteConfig = if (isCustomer) {
                    VideoAutoSaveConfig(
                        recordVideoAutoSave = false,
                        composeVideoAutoSave = false
                    )
                } else {
                    // Example: server sends autoSaveShotVideoToAlbum = null and
                    // autoSaveComposedVideoToAlbum = true, local record flag is true; result is
                    // record true, compose true.
                    VideoAutoSaveConfig(
                        recordVideoAutoSave = user.autoSaveShotVideoToAlbum
                            ?: localConfig.recordVideoAutoSave,
                        composeVideoAutoSave = user.autoSaveComposedVideoToAlbum
                            ?: localConfig.composeVideoAutoSave
                    )
                }
                // Keeps the server's msg and code; only the payload is replaced.
                ApiResponse.Success(
                    ResultBean(
                        msg = resultBean.msg,
                        code = resultBean.code,
                        data = RemoteVideoAutoSaveConfig(
                            config = remoteConfig,
                            customerCategoryLocked = isCustomer
                        )
                    )
                )
            }
            is ApiResponse.Error -> response
            is ApiResponse.NetworkError -> response
        }
    }

    suspend fun saveRemoteConfig(config: VideoAutoSaveConfig): ApiResponse<ResultBean<Unit>> {
        // The save request carries the watermark flag with both auto-save flags, so hasWatermark
        // is filled from the local watermark type. It is true only when that type equals
        // WatermarkType.AI.value.
        return watermarkRepository.saveWatermarkConfig(
            hasWatermark = watermarkRepository.getLocalWatermarkType() == WatermarkType.AI.value,
            autoSaveShotVideoToAlbum = config.recordVideoAutoSave,
            autoSaveComposedVideoToAlbum = config.composeVideoAutoSave
        )
    }
}
