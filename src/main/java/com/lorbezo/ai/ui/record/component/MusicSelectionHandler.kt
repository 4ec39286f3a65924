/*
 * Choosing a track by index updates the shared index and name state. It then passes the track's
 * file name, the current volume and the enabled flag to playMusic, and reports the file name to
 * the callback.
 */
package com.lorbezo.ai.ui.record.component

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

private class MusicSelectionHandler(
    private val loadedMusicList: List<MusicItem>,
    private val context: Context,
    private val mediaPlayer: MediaPlayer,
    private val callback: MusicManagerCallback,
    private val currentMusicIndex: MutableState<Int>,
    private val currentMusicName: MutableState<String>,
    private val volumeState: MutableState<Float>,
    private val isMusicEnabled: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // index must lie within loadedMusicList, since each lookup below indexes the list
        // directly.
        currentMusicIndex.value = index
        currentMusicName.value = loadedMusicList[index].displayName

        playMusic(
            context,
            mediaPlayer,
            loadedMusicList[index].fileName,
            volumeState.value,
            isMusicEnabled.value
        )

        callback.onMusicSelected(loadedMusicList[index].fileName)
    }
}
