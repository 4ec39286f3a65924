/*
 * Shows a login popup in the blur dialog theme that outside taps cannot close; tapping either of
 * its two image buttons writes false under "first_login" through MMKVUtils and then dismisses it.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialog
import com.lorbezo.ai.R
import com.lorbezo.ai.util.MMKVUtils

class ShowPopLoginDialog(context: Context) : AppCompatDialog(context, R.style.BlurDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_pop_dialog_layout)
        // Back still cancels the dialog, and that path skips the "first_login" write.
        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(R.id.go_record_iv)?.setOnClickListener {
            MMKVUtils.put("first_login",false)
            dismiss()
        }
        //关闭弹窗
        findViewById<ImageView>(R.id.close_iv)?.setOnClickListener {
            MMKVUtils.put("first_login",false)
            dismiss()
        }
    }
}
