/*
 * Stores the watermark type's value in MMKV under the digital_watermark_type key.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.MMKVUtils

internal fun persistWatermarkType(type: WatermarkType) {
    MMKVUtils.put("digital_watermark_type", type.value)
}
