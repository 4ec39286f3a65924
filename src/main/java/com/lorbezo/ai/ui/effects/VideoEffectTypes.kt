/*
 * Holds the pag_type values of a subtitle item and helpers that sort items by them. Legacy
 * subtitle or text covers 0 to 5, and also a null type. Normal effects cover 6 to 10, and face
 * tracking matches only 11. The negative values, preview, title and person card, match none of the
 * helpers.
 */
package com.lorbezo.ai.ui.effects

import com.lorbezo.ai.bean.SubtitleInfo

/** [com.lorbezo.ai.bean.SubtitleInfo.pag_type] 取值 */
object VideoEffectTypes {
    const val PAG_TYPE_EFFECT_FREE = 0
    const val PAG_TYPE_STATIC_SUBTITLE = 1
    const val PAG_TYPE_SINGLE_DYNAMIC_SUBTITLE = 2
    const val PAG_TYPE_HIGHLIGHT_SUBTITLE = 3
    const val PAG_TYPE_DOUBLE_DYNAMIC_SUBTITLE = 4
    const val PAG_TYPE_DOUBLE_HIGHLIGHT_SUBTITLE = 5
    const val PAG_TYPE_TRANSITION = 6
    const val PAG_TYPE_GENERAL_BORDER = 7
    const val PAG_TYPE_EMPHASIS = 8
    const val PAG_TYPE_EMOTION = 9
    const val PAG_TYPE_ALERT = 10
    const val PAG_TYPE_FACE_TRACKING = 11

    /** 预览动效 */
    const val PAG_TYPE_PREVIEW = -10
    const val PAG_TYPE_TITLE = -1
    const val PAG_TYPE_PERSON_CARD = -2

    /** 旧版字幕 / 文字动效：0～5，pag_type 为空时也视为旧版 */
    fun isLegacySubtitleOrText(item: SubtitleInfo): Boolean {
        // A null type counts as legacy here, but as false in the other two checks.
        val t = item.pag_type ?: return true
        return t in 0..5
    }

    fun isNormalEffect(item: SubtitleInfo): Boolean {
        val t = item.pag_type ?: return false
        // The range stops at alert, so type 11 is never counted as a normal effect.
        return t in 6..10
    }

    fun isFaceTrackingEffect(item: SubtitleInfo): Boolean =
        item.pag_type == PAG_TYPE_FACE_TRACKING

}
