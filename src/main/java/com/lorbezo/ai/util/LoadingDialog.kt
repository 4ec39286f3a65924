/*
 * Shows one full-screen, non-cancelable loading dialog with a message. show dismisses any earlier
 * dialog first, so calls replace it rather than stack.
 */
package com.lorbezo.ai.util

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.lorbezo.ai.R

object LoadingDialog {
    /**
     * Holds the showing dialog, and with it its context, until dismiss clears it.
     */
    private var dialog: Dialog? = null

    fun show(context: Context, content: String?) {
        dismiss()
        dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(R.layout.dialog_loading)
            findViewById<TextView>(R.id.content_tv).text = content
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
