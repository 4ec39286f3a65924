/*
 * Attaches the platform noise suppressor, echo canceller and gain control effects to one audio
 * session id and turns them on. release frees the effects. attach calls attachNoiseSuppressor
 * first. It then tries the other two effects, each in its own try, so a failure or a missing
 * effect leaves only that field null. release likewise frees each effect separately and ignores
 * errors. It then clears all three fields, so a second release does nothing and a later attach
 * starts fresh.
 */
package com.lorbezo.ai.util

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log

/**
 * 封装 [android.media.audiofx.AcousticEchoCanceler]、[android.media.audiofx.AutomaticGainControl] 与
 * [android.media.audiofx.NoiseSuppressor]。
 */
class SystemNoiseReducer {

    private var noiseSuppressor: NoiseSuppressor? = null
    private var aec: AcousticEchoCanceler? = null
    private var agc: AutomaticGainControl? = null

    fun attach(sessionId: Int) {
        attachNoiseSuppressor(sessionId)
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                // create may return null, and then the field stays null and the effect is skipped.
                aec = AcousticEchoCanceler.create(sessionId)?.apply { setEnabled(true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "attach AcousticEchoCanceler failed: ${t.message}")
        }
        try {
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId)?.apply { setEnabled(true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "attach AutomaticGainControl failed: ${t.message}")
        }
    }

    /** 仅挂载 [NoiseSuppressor]。 */
    fun attachNoiseSuppressor(sessionId: Int) {
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "attach NoiseSuppressor failed: ${t.message}")
        }
    }

    fun release() {
        try {
            noiseSuppressor?.release()
        } catch (_: Throwable) {
        }
        try {
            aec?.release()
        } catch (_: Throwable) {
        }
        try {
            agc?.release()
        } catch (_: Throwable) {
        }
        noiseSuppressor = null
        aec = null
        agc = null
    }

    companion object {
        private const val TAG = "SystemNoiseReducer"
    }
}
