/*
 * Supplies the Compose content for the music manager panel. When visible, the panel slides up from
 * below; when hidden, it slides back down, each over 300 ms. Its callbacks write back into
 * RecordFinishActivity. The activity owns the shared state: the selected file name, controller,
 * player and show counter. This content reads that state, and changes it only through those
 * callbacks. Collapsing the panel hides it, pauses the music controller and sets wasMusicPlaying
 * to true.
 */
package com.lorbezo.ai.ui.record

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.lorbezo.ai.ui.record.component.MusicManagerCallback
import com.lorbezo.ai.ui.record.component.MusicManagerComponent
import com.lorbezo.ai.util.LogUtil

/**
 * Composable content set by updateMusicManagerVisibility.
 * Contains AnimatedVisibility with MusicManagerComponent.
 */
internal class MusicManagerVisibilityContent(
    private val visible: Boolean,
    private val activity: RecordFinishActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both offset lambdas return fullHeight, so entry starts one full panel height below the
        // resting place and exit ends there.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(
                animationSpec = tween(300)
            ) { fullHeight -> fullHeight },
            exit = slideOutVertically(
                animationSpec = tween(300)
            ) { fullHeight -> fullHeight }
        ) {
            // Keying on musicManagerShowCount drops the component's remembered state whenever the
            // count changes, so it restarts from initialMusicFileName.
            key(activity.musicManagerShowCount) {
                MusicManagerComponent(
                    initialMusicFileName = activity.selectedMusicFileName,
                    controller = activity.musicController,
                    mediaPlayer = activity.bgmPlayer,
                    callback = object : MusicManagerCallback {
                        override fun onMusicSwitchChanged(enabled: Boolean) {
                            LogUtil.d("RecordFinishActivity", "音乐开关: $enabled")
                        }

                        override fun onMusicSelected(fileName: String) {
                            // The name is stored on the activity first, so the database update and
                            // any later panel use the new selection.
                            activity.selectedMusicFileName = fileName
                            activity.recordViewModel.updateDatabaseMusicName(
                                activity.scriptBeanID,
                                activity.selectedMusicFileName
                            )
                            LogUtil.d("RecordFinishActivity", "选中音乐: $fileName")
                        }

                        override fun onVolumeChanged(volume: Float) {
                            LogUtil.d("RecordFinishActivity", "音量: $volume")
                        }

                        override fun onExpandChanged(isExpanded: Boolean) {
                            // Only a collapse acts here; expanding does nothing.
                            if (!isExpanded) {
                                activity.hideMusicManager()
                                activity.musicController.pause()
                                activity.wasMusicPlaying = true
                            }
                        }
                    },
                )
            }
        }
    }
}
