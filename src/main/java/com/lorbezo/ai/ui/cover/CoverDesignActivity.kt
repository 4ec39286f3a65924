package com.lorbezo.ai.ui.cover

import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.bean.ScriptBean

/**
 * 封面设计 Activity
 */
class CoverDesignActivity : BaseComposeActivity() {
    
    override fun setComposeContent() {
        setComposeContent {
            val statusBarPadding = getStatusBarPadding()
            // A missing path becomes "", which skips frame loading.
            val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH) ?: ""
            // A missing extra, or one of another type, yields null instead of throwing.
            val scriptBean = intent.getSerializableExtra(EXTRA_SCRIPT_BEAN) as?ScriptBean
            // 初始化数据
            LaunchedEffect(Unit) {
                // Runs once per composition, not on recomposition; if the activity is recreated it
                // reruns against the retained view models.
                sharedViewModel.updateVideoPath(videoPath)
                sharedViewModel.updateScriptBean(scriptBean)
                if (videoPath.isNotEmpty()) {
                    coverStepTwoViewModel.loadFrames(videoPath)
                }
            }
            
            // Plain exit leaves the default canceled result; only save-and-exit returns RESULT_OK.
            CoverDesignApp(
                paddingValues = statusBarPadding,
                sharedViewModel = sharedViewModel,
                coverStepTwoViewModel = coverStepTwoViewModel,
                onSaveAndExit = {
                    setResult(RESULT_OK)
                    finish()
                },
                onExit = {
                    finish()
                }
            )
        }
    }
    
    companion object {
        const val EXTRA_VIDEO_PATH = "extra_video_path"
        const val EXTRA_SCRIPT_BEAN = "extra_script_bean"
    }
    
    private val sharedViewModel: CoverDesignSharedViewModel by viewModels()
    private val coverStepTwoViewModel: CoverStepTwoViewModel by viewModels()
}
