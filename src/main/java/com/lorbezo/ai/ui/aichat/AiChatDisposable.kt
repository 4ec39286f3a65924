/*
 * Cleanup for the chat screen's disposable effect: it detaches the account observer from the
 * lifecycle, clears the speech engine's listener and releases the engine, then hides the soft
 * keyboard if there is one.
 */
package com.lorbezo.ai.ui.aichat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lorbezo.ai.service.asr.IAiASREngine

class AiChatDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val accountObserver: LifecycleEventObserver,
    private val asrEngine: IAiASREngine,
    private val keyboardController: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(accountObserver)
        // The listener is cleared before release, so the engine holds no reference to this
        // screen's callbacks when it is released.
        asrEngine.setASREngineListener(null)
        asrEngine.release()
        keyboardController?.hide()
    }
}
