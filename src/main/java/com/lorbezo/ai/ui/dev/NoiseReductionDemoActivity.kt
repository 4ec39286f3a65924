package com.lorbezo.ai.ui.dev

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

import com.lorbezo.ai.base.BaseAppCompatActivity

/** Developer demo screen for noise reduction. */
class NoiseReductionDemoActivity : BaseAppCompatActivity() {

    /**
     * Returns false to turn off the base activity's update-check hook on this screen.
     */
    override fun enableAutoUpdateCheck(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Closing the screen finishes this activity.
                NoiseReductionDemoScreen(
                    onClose = { finish() },
                    onToast = { toast(it) },
                )
            }
        }
    }
}
