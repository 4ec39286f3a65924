/*
 * Wraps one portrait-layer render as a suspend call.
 */
package com.lorbezo.ai.ui.cover

import android.graphics.Bitmap
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffectRenderer

/**
 * Holds the inputs for the render until invoke runs.
 */
class RenderPortrait(
    private val portrait: Bitmap,
    private val effect: CoverPortraitEffect,
    private val params: CoverPortraitEffectRenderer.OutlineParams,
) {
    /**
     * Passes the stored portrait, effect and outline parameters to
     * CoverPortraitEffectRenderer.renderPortraitLayer and returns its Bitmap.
     */
    suspend fun invoke(): Bitmap {
        return CoverPortraitEffectRenderer.renderPortraitLayer(portrait, effect, params)
    }
}
