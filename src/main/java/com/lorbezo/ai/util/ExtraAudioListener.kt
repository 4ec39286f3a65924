/*
 * Receives an audio task's error message, progress value and output file path.
 */
package com.lorbezo.ai.util

interface ExtraAudioListener {
    fun dealError(errorMessage: String)

    fun dealProgress(progress: Int)

    fun dealFinish(filePath: String)
}
