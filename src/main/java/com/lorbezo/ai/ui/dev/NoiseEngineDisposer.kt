package com.lorbezo.ai.ui.dev

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.dev.noise.NoiseAudioEngine
import java.io.File

// onDispose block of the screen's DisposableEffect.
internal class NoiseEngineDisposer(
    scope: DisposableEffectScope,
    private val engineRef: MutableState<NoiseAudioEngine?>,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val playingFileState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel the engine and stop playback when the screen leaves composition.
        runCatching { engineRef.value?.cancel() }
        // runCatching absorbs an exception from cancel, so the ref is still cleared and playback
        // is still stopped.
        engineRef.value = null
        stopPlayback(mediaPlayerRef, playingFileState)
    }
}
