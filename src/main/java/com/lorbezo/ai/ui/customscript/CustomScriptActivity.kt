package com.lorbezo.ai.ui.customscript

import android.app.Activity
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity

class CustomScriptActivity : BaseComposeActivity() {

    private val viewModel: CustomScriptActivityViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            CustomScriptApp(
                statusBarPadding = statusBarPadding,
                onEditSuccess = {
                    setResult(Activity.RESULT_OK)
                    finish()
                },
            )
        }
    }
}
