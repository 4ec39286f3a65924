/*
 * Wraps a MediaRecorder that writes AAC audio in an MPEG-4 container to a file from
 * createOutputFile. startRecording must come first: pause, resume and stop check the isRecording
 * flag and report misuse as a failed Result instead of throwing. stopRecording returns the file
 * path, while cancelRecording deletes the file. Stop, cancel and a failed start all end by
 * releasing the recorder and clearing the flag, so recording again needs a new startRecording
 * call.
 */
package com.lorbezo.ai.ui.digital.speach.component

import android.content.Context
import android.media.MediaRecorder
import java.io.File

internal class VoiceRecorder(
    private val context: Context
) {
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var isRecording: Boolean = false

    fun startRecording(noiseReductionEnabled: Boolean): Result<Unit> {
        return runCatching {
            // Releasing first means a second start discards any active recorder instead of leaking
            // it; the earlier output file is left on disk.
            releaseRecorder()
            outputFile = createOutputFile(context)
            val audioSource = if (noiseReductionEnabled) {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                MediaRecorder.AudioSource.MIC
            }
            mediaRecorder = createMediaRecorder(context)
            mediaRecorder?.apply {
                setAudioSource(audioSource)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                setOutputFile(outputFile?.absolutePath)
                prepare()
                start()
            }
            // Set only after start() succeeds, so any throw above leaves it false and onFailure
            // releases the half-configured recorder.
            isRecording = true
        }.onFailure { releaseRecorder() }
    }

    fun pauseRecording(): Result<Unit> {
        return runCatching {
            check(isRecording) { "not recording" }
            mediaRecorder?.pause()
        }
    }

    fun resumeRecording(): Result<Unit> {
        return runCatching {
            check(isRecording) { "not recording" }
            mediaRecorder?.resume()
        }
    }

    fun stopRecording(): Result<String> {
        val result = runCatching {
            check(isRecording) { "not recording" }
            mediaRecorder?.stop()
            // A null output file yields an empty path, which becomes a failure instead of an
            // empty-string success.
            outputFile?.absolutePath.orEmpty().also { path ->
                if (path.isBlank()) error("invalid path")
            }
        }
        // Runs whether stop succeeded or not, so the recorder is never reused after a stop.
        releaseRecorder()
        return result
    }

    fun cancelRecording() {
        if (isRecording) {
            // A stop failure is ignored because the file is deleted next anyway.
            runCatching { mediaRecorder?.stop() }
        }
        runCatching {
            outputFile?.let { file ->
                if (file.exists()) {
                    file.delete()
                }
            }
        }
        releaseRecorder()
    }

    private fun releaseRecorder() {
        runCatching { mediaRecorder?.reset() }
        runCatching { mediaRecorder?.release() }
        mediaRecorder = null
        isRecording = false
    }
}
