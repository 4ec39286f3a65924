package com.lorbezo.ai.ui.mine

import android.content.Intent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.watermark.WatermarkActivity

class VideoSettingActivity : BaseComposeActivity() {

    /**
     * Scoped by viewModels(), so it survives configuration changes.
     */
    private val viewModel: VideoSettingViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            val statusBarPadding = getStatusBarPadding()
            // Collection pauses while the activity is below STARTED.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            // Keyed on Unit, so the sync runs once when this content enters composition, not on
            // each recomposition caused by uiState updates.
            LaunchedEffect(Unit) {
                viewModel.syncOnEnter()
            }
            VideoSettingScreen(
                statusBarPadding = statusBarPadding,
                uiState = uiState,
                onBackClick = { finish() },
                onPersonCardClick = {
                    startActivity(Intent(this, PersonCardActivity::class.java))
                },
                onWatermarkClick = {
                    startActivity(Intent(this, WatermarkActivity::class.java))
                },
                onRecordVideoAutoSaveChange = viewModel::setRecordVideoAutoSave,
                onComposeVideoAutoSaveChange = viewModel::setComposeVideoAutoSave,
            )
        }
    }
}
