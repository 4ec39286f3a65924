/*
 * Saves whether the AI watermark type was chosen through the watermark repository, logging a
 * warning instead of throwing on any failure.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.LogUtil

internal suspend fun RecordFinishActivity.saveDigitalWatermarkPreference(type: WatermarkType) {
    val wishOn = type == WatermarkType.AI
    val result = watermarkRepository.saveWatermarkConfig(wishOn)
    when (result) {
        is ApiResponse.Success -> if (result.data.code != 0) {
            LogUtil.w("RecordFinishActivity", "save watermark preference failed: ${result.data.msg}")
        }
        is ApiResponse.Error -> LogUtil.w("RecordFinishActivity", "save watermark preference error: ${result.message}")
        is ApiResponse.NetworkError -> LogUtil.w("RecordFinishActivity", "save watermark preference network error")
    }
}
