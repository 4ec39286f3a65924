package com.lorbezo.ai.ui.watermark

import android.content.Intent
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.home.WebActivity

class WatermarkActivity : BaseComposeActivity() {
    /**
     * viewModels() scopes the view model to this activity, so its state survives configuration
     * changes.
     */
    private val viewModel: WatermarkViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            WatermarkScreen(
                paddingValues = getStatusBarPadding(),
                viewModel = viewModel,
                onBack = { finish() },
                onOpenUserAgreement = {
                    startActivity(
                        Intent(this, WebActivity::class.java).apply {
                            // The agreement opens in the in-app WebActivity, given through the
                            // "url" and "title" extras.
                            putExtra("url", "http://agreement-host.example/app/agreement_user.html")
                            putExtra("title", "用户协议")
                        }
                    )
                }
            )
        }
    }
}
