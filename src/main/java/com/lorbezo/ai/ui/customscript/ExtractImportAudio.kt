/*
 * Extracts audio from the video at a path and reports through an AudioExtractionListener that
 * uploads the result. It returns null when the uploader has no audioExtractor.
 */
package com.lorbezo.ai.ui.customscript

import androidx.fragment.app.FragmentActivity

import java.io.File

internal suspend fun VideoClipUploader.extractImportAudio(
    videoPath: String,
    activity: FragmentActivity
): File? {
    return audioExtractor?.extractAudioFromPath(videoPath, progressCallback = AudioExtractionListener(activity, this))
}
