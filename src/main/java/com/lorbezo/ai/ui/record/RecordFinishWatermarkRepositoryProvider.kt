/*
 * Function object that builds a new WatermarkRepository on every invocation.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.ui.watermark.WatermarkRepository

internal object RecordFinishWatermarkRepositoryProvider : () -> WatermarkRepository {
    override fun invoke(): WatermarkRepository = WatermarkRepository()
}
