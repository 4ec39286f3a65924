/*
 * Stores the watermark choice in MMKV and sends the watermark preference to the server. Reading
 * the local value prefers the dedicated key and falls back to the cached user info. Saving locally
 * and saving remotely are separate calls, so a caller that wants both must invoke both.
 */
package com.lorbezo.ai.ui.watermark

import com.google.gson.Gson
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.VideoAutoSaveSettings

class WatermarkRepository : BaseRepository() {

    private val service: WatermarkService by lazy {
        NetworkClient.createService(WatermarkService::class.java)
    }

    fun getLocalWatermarkType(): Int {
        // `fromValue` turns any stored number other than 1 into `NONE`. For example, a stored 5 is
        // returned as 0.
        if (MMKVUtils.contains("digital_watermark_type")) {
            return WatermarkType.fromValue(
                MMKVUtils.getInt("digital_watermark_type", WatermarkType.AI.value)
            ).value
        }
        return getTypeFromUserInfo()
    }

    fun saveLocalWatermarkType(type: Int) {
        MMKVUtils.put("digital_watermark_type", type)
    }

    suspend fun saveWatermarkConfig(
        hasWatermark: Boolean,
        autoSaveShotVideoToAlbum: Boolean = VideoAutoSaveSettings.isRecordedVideoEnabled(),
        autoSaveComposedVideoToAlbum: Boolean = VideoAutoSaveSettings.isComposedVideoEnabled()
    ): ApiResponse<ResultBean<Unit>> {
        // The request goes through `safeApiCall` from `BaseRepository`, which wraps the outcome in
        // an `ApiResponse` rather than letting the suspend call return the `ResultBean` directly.
        return safeApiCall {
            service.saveWatermarkConfig(
                WatermarkSaveRequest(
                    hasWatermark = hasWatermark,
                    autoSaveShotVideoToAlbum = autoSaveShotVideoToAlbum,
                    autoSaveComposedVideoToAlbum = autoSaveComposedVideoToAlbum
                )
            )
        }
    }

    // Defaults to the AI watermark unless the stored user has it explicitly disabled.
    private fun getTypeFromUserInfo(): Int {
        val userJson = MMKVUtils.getString("user_info", "") ?: ""
        if (userJson.isBlank()) {
            return WatermarkType.AI.value
        }
        // JSON that fails to parse gives a null user, and a null user maps to `AI`. A null
        // `aiWatermark` also gives `AI`. Only an explicit false yields `NONE`.
        val user = runCatching { Gson().fromJson(userJson, User::class.java) }.getOrNull()
        return if (user?.aiWatermark != false) WatermarkType.AI.value else WatermarkType.NONE.value
    }
}
