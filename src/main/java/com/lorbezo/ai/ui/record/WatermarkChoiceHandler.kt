/*
 * Applies a chosen watermark type in this order: it sets the shared confirmed flag, marks the
 * dialog as skipped on the activity and in MMKV, saves the type, refreshes the AI tag, and turns
 * on watermarked composing only for AI, then calls onReady.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.MMKVUtils
import kotlin.jvm.internal.Ref

internal class WatermarkChoiceHandler(
    private val confirmed: Ref.BooleanRef,
    private val activity: RecordFinishActivity,
    private val onReady: () -> Unit,
) : (WatermarkType) -> Unit {
    override fun invoke(watermarkType: WatermarkType) {
        confirmed.element = true
        activity.shouldSkipWatermarkDialog = true
        MMKVUtils.put("digital_watermark_dialog_skipped", true)
        activity.saveDigitalWatermarkSetting(watermarkType)
        activity.updateAiGeneratedTagVisibility()
        activity.recordViewModel.composeWithWatermark = (watermarkType == WatermarkType.AI)
        onReady()
    }
}
