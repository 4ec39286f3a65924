/*
 * Shows PagViewerHomeScreen inside a Material theme and starts whatever activity class the screen
 * passes to onPick with an explicit Intent; the base class's auto update check is turned off here.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.lorbezo.ai.base.BaseAppCompatActivity

class PagViewerDemoActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                PagViewerHomeScreen(
                    onPick = { target ->
                        startActivity(Intent(this, target))
                    }
                )
            }
        }
    }

    override fun enableAutoUpdateCheck(): Boolean {
        return false
    }
}
