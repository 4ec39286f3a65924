/*
 * Runs a three-step cover design flow for a video, launched with a video path and an optional
 * script in the intent. The activity stores both in an activity-scoped shared view model, starts
 * frame loading when a path is present, then hosts a navigation graph of three screens. The
 * step-one screen moves to step two either directly or after an album image is picked and decoded
 * into a bitmap. Step two advances to step three. Finishing step three returns RESULT_OK to the
 * caller, and backing out of step one finishes without setting a result.
 */
package com.lorbezo.ai.ui.cover

import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.bean.ScriptBean
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import unnamed.FileUploadUtils

/**
 * 封面设计 Activity
 */
class CoverDesignActivity : BaseComposeActivity() {
    
    override fun setComposeContent() {
        setComposeContent {
            val statusBarPadding = getStatusBarPadding()
            // A missing extra becomes an empty string, which later skips frame loading.
            val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH) ?: ""
            // The safe cast yields null both when the extra is absent and when it holds another
            // type, so the shared view model must accept a null script.
            val scriptBean = intent.getSerializableExtra(EXTRA_SCRIPT_BEAN) as?ScriptBean
            // 初始化数据
            LaunchedEffect(Unit) {
                sharedViewModel.updateVideoPath(videoPath)
                sharedViewModel.updateScriptBean(scriptBean)
                if (videoPath.isNotEmpty()) {
                    // Frames are loaded into the activity-scoped step-two view model here, before
                    // step two is shown, so they are ready or loading when the user arrives there.
                    coverStepTwoViewModel.loadFrames(videoPath)
                }
            }
            
            CoverDesignApp(
                statusBarPadding = statusBarPadding,
                sharedViewModel = sharedViewModel,
                coverStepTwoViewModel = coverStepTwoViewModel,
                onComplete = {
                    setResult(RESULT_OK)
                    finish()
                },
                onCancel = {
                    finish()
                }
            )
        }
    }
    
    companion object {
        const val EXTRA_VIDEO_PATH = "extra_video_path"
        const val EXTRA_SCRIPT_BEAN = "extra_script_bean"
    }
    
    /**
     * Both are scoped to the activity, so their state outlives navigation between steps and is
     * shared with every screen that receives them.
     */
    private val sharedViewModel: CoverDesignSharedViewModel by viewModels()
    private val coverStepTwoViewModel: CoverStepTwoViewModel by viewModels()
}

private const val ROUTE_STEP1 = "cover_step_1"
private const val ROUTE_STEP2 = "cover_step_2"
private const val ROUTE_STEP3 = "cover_step_3"

/**
 * 设计封面 页面根 Composable
 * 负责展示页面的导航结构，包含三个步骤的界面和导航逻辑
 */
@Composable
fun CoverDesignApp(
    statusBarPadding: Dp,

    sharedViewModel: CoverDesignSharedViewModel,
    coverStepTwoViewModel: CoverStepTwoViewModel,

    onComplete: () -> Unit,
    onCancel: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(top = statusBarPadding)
    ) {
        CoverDesignNavHost(
            modifier = Modifier.fillMaxSize(),

            sharedViewModel = sharedViewModel,
            coverStepTwoViewModel = coverStepTwoViewModel,

            onComplete = onComplete,
            onCancel = onCancel
        )
    }
}

/**
 * 封面设计页面的导航主机
 * 负责管理三个步骤之间的导航逻辑，并处理相册选取图片的逻辑
 */
@Composable
fun CoverDesignNavHost(
    modifier: Modifier = Modifier,

    sharedViewModel: CoverDesignSharedViewModel,
    coverStepTwoViewModel: CoverStepTwoViewModel,

    onComplete: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val navController = rememberNavController()

    // 相册选取器 —— 选图成功后保存到共享 ViewModel 并进入 Step2
    val albumPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Only a non-empty file path is decoded. BitmapFactory returns null for a file it
            // cannot decode, and in that case the flow stays on the current screen.
            val path = FileUploadUtils.getRealPathFromUri(context, uri)
            if (!path.isNullOrEmpty()) {
                BitmapFactory.decodeFile(path)?.let { bitmap ->
                    sharedViewModel.updateAlbumBitmap(bitmap)
                    // This pushes step two onto the back stack, so popping from step two returns
                    // to step one.
                    navController.navigate(ROUTE_STEP2)
                }
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = ROUTE_STEP1,
        modifier = modifier
    ) {
        composable(ROUTE_STEP1) {
            // Inside a NavHost, viewModel() is scoped to this destination's back stack entry,
            // unlike the step-two view model passed in from the activity.
            val stepOneViewModel: CoverStepOneViewModel = viewModel()
            // Keyed on onCancel, the wrapper keeps the same instance across recompositions until
            // the caller passes a different callback.
            val onCancelCallback = remember(onCancel) { { onCancel() } }
            CoverStepOneScreen(
                sharedViewModel = sharedViewModel,
                viewModel = stepOneViewModel,
                onBackClick = onCancelCallback,
                onSelectFromVideo = { navController.navigate(ROUTE_STEP2) },
                onSelectFromAlbum = {
                    albumPickerLauncher.launch("image/*")
                }
            )
        }
        composable(ROUTE_STEP2) {
            CoverStepTwoScreen(
                sharedViewModel = sharedViewModel,
                viewModel = coverStepTwoViewModel,
                onBackClick = { navController.popBackStack() },
                onNextClick = { navController.navigate(ROUTE_STEP3)}
            )
        }
        composable(ROUTE_STEP3) {
            // This view model is created per destination entry, so it is cleared once step three
            // is popped off the back stack.
            val stepThreeViewModel: CoverStepThreeViewModel = viewModel()
            // Step3 完成时回调调用方
            val onCompleteCallback = remember(onComplete) { { onComplete() } }
            CoverStepThreeScreen(
                sharedViewModel = sharedViewModel,
                viewModel = stepThreeViewModel,
                onBackClick = { navController.popBackStack() },
                onFinishClick = onCompleteCallback
            )
        }
    }
}
