/*
 * Models portrait effects as a sealed hierarchy: the PersonBehind singleton or a PersonFront
 * variant carrying an Outline edge style. Outline is nested here but is not itself a
 * CoverPortraitEffect.
 */
package com.lorbezo.ai.ui.cover.effect

sealed class CoverPortraitEffect {
    /** 边缘样式 */
    sealed class Outline {
        object None : Outline()
        object Smooth : Outline()
        object Rough : Outline()

        /** 左侧偏移 */
        object LeftOffset : Outline()

        /** 纸撕裂 */
        object TearPaper : Outline()
    }

    object PersonBehind : CoverPortraitEffect()

    /**
     * Each data subclass overrides outline with its matching default, yet accepts any Outline, so
     * for example Smooth(Outline.Rough) is allowed.
     */
    sealed class PersonFront(open val outline: Outline) : CoverPortraitEffect() {
        /** 无描边 */
        data class None(override val outline: Outline = Outline.None) : PersonFront(outline)

        /** 平滑描边 */
        data class Smooth(override val outline: Outline = Outline.Smooth) : PersonFront(outline)

        /** 粗糙描边 */
        data class Rough(override val outline: Outline = Outline.Rough) : PersonFront(outline)

        /** 左侧偏移描边 */
        data class LeftOffset(override val outline: Outline = Outline.LeftOffset) : PersonFront(outline)

        /** 纸撕裂 */
        data class TearPaper(override val outline: Outline = Outline.TearPaper) : PersonFront(outline)
    }
}
