/*
 * Persists the background-music enabled flag through MMKVUtils each time it is invoked.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.MMKVUtils

internal object BackgroundMusicEnabledListener : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MMKVUtils.put("background_music_enabled", enabled)
    }
}
