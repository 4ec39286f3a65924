/*
 * Says whether the video at the given path has an audio track, using the uploader's hasAudioTrack.
 */
package com.lorbezo.ai.ui.customscript

internal suspend fun VideoClipUploader.checkImportHasAudio(videoPath: String): Boolean {
    return hasAudioTrack(videoPath)
}
