/*
 * Persists the background-music volume through MMKVUtils each time it is invoked.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.MMKVUtils

internal object BackgroundMusicVolumeListener : (Float) -> Unit {
    override fun invoke(volume: Float) {
        MMKVUtils.put("background_music_volume", volume)
    }
}
