/*
 * Maps watermark choices to stored integers. In `fromValue`, any input except 1, including null,
 * becomes `NONE`.
 */
package com.lorbezo.ai.ui.watermark

enum class WatermarkType(val value: Int) {
    NONE(0),
    AI(1);

    companion object {
        fun fromValue(value: Int?): WatermarkType {
            return if (value == AI.value) AI else NONE
        }
    }
}
