/*
 * Routes an error code and message. One specific code opens the point-insufficient dialog with the
 * message, and any other code shows the message as a short toast.
 */
package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class InsufficientPointsToastAction(
    private val context: Context,
    private val pointInsufficientCustomMessageState: MutableState<String>,
    private val showPointInsufficientDialogState: MutableState<Boolean>
) : (Int?, String) -> Unit {
    override fun invoke(code: Int?, msg: String) {
        // A null code never matches, so it falls through to the toast.
        if (code == 1015021001) {
            pointInsufficientCustomMessageState.value = msg
            showPointInsufficientDialogState.value = true
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
