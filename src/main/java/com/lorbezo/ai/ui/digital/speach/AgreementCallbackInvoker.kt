/*
 * A reusable function object that runs the callback it is given immediately.
 */
package com.lorbezo.ai.ui.digital.speach

internal object AgreementCallbackInvoker : (() -> Unit) -> Unit {
    override fun invoke(callback: () -> Unit) {
        callback.invoke()
    }
}
