/*
 * Supplies a new, unconfigured MediaPlayer on each call to invoke.
 */
package com.lorbezo.ai.ui.record

import android.media.MediaPlayer

internal object BgmPlayerFactory : () -> MediaPlayer {
    override fun invoke(): MediaPlayer {
        return MediaPlayer()
    }
}
