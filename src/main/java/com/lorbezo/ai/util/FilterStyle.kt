/*
 * Defines fixed beauty presets, each bundling six effect strengths with a filterName label.
 */
package com.lorbezo.ai.util

/**
 * Every strength in the declared presets is a fraction between 0 and 0.45, with the top value
 * being HEYDAY_BEAUTY's skinSmoothing.
 */
enum class FilterStyle(
    val whitening: Float,
    val skinSmoothing: Float,
    val faceThinning: Float,
    val eyeEnlarging: Float,
    val lipstick: Float,
    val blusher: Float,
    val filterName: String
) {
    /**
     * All six strengths are zero, making this the baseline with no adjustment.
     */
    NONE_FILTER(
        whitening = 0f, skinSmoothing = 0f, faceThinning = 0f, eyeEnlarging = 0f,
        lipstick = 0f, blusher = 0f, filterName = "原相机"
    ),
    /**
     * From NATURAL to HEYDAY_BEAUTY, skinSmoothing rises 0.10, 0.30, 0.35, 0.40, 0.45, and
     * whitening never decreases.
     */
    NATURAL(
        whitening = 0.00f, skinSmoothing = 0.10f, faceThinning = 0.016666668f, eyeEnlarging = 0.05f,
        lipstick = 0.15f, blusher = 0.10f, filterName = "自然原生"
    ),
    VITALITY_LIGHT(
        whitening = 0.078947365f, skinSmoothing = 0.30f, faceThinning = 0.023333333f, eyeEnlarging = 0.07f,
        lipstick = 0.25f, blusher = 0.20f, filterName = "元气淡彩"
    ),
    CLEAR_NETWORK(
        whitening = 0.10526316f, skinSmoothing = 0.35f, faceThinning = 0.026666667f, eyeEnlarging = 0.07f,
        lipstick = 0.25f, blusher = 0.25f, filterName = "清透网感"
    ),
    MAKEUP_EFFECT(
        whitening = 0.13157895f, skinSmoothing = 0.40f, faceThinning = 0.03f, eyeEnlarging = 0.08f,
        lipstick = 0.30f, blusher = 0.25f, filterName = "妆感美颜"
    ),
    /**
     * Shares MAKEUP_EFFECT's whitening but has the highest value of every other strength among all
     * presets.
     */
    HEYDAY_BEAUTY(
        whitening = 0.13157895f, skinSmoothing = 0.45f, faceThinning = 0.036666665f, eyeEnlarging = 0.10f,
        lipstick = 0.35f, blusher = 0.30f, filterName = "盛世美颜"
    ),
    /**
     * SOFT_BARE and LIGHT_SALT come after HEYDAY_BEAUTY yet smooth less than VITALITY_LIGHT (0.15
     * and 0.25 against 0.30), so declaration order is not a strength ranking.
     */
    SOFT_BARE(
        whitening = 0.010526316f, skinSmoothing = 0.15f, faceThinning = 0.016666668f, eyeEnlarging = 0.06f,
        lipstick = 0.15f, blusher = 0.10f, filterName = "柔光素颜"
    ),
    LIGHT_SALT(
        whitening = 0.05263158f, skinSmoothing = 0.25f, faceThinning = 0.02f, eyeEnlarging = 0.06f,
        lipstick = 0.20f, blusher = 0.15f, filterName = "盐系淡颜"
    )
}
