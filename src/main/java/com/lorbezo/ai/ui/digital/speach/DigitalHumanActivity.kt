/*
 * Hosts a two-route Compose screen for making a digital-human video and cloning a voice. The
 * activity reads a script id, script content and record-plan flag from its intent and passes them,
 * with exit and navigation callbacks, into DigitalHumanApp. DigitalHumanApp creates all UI state
 * as remembered MutableState values and hands the same instances to both routes. A route can
 * therefore raise the agreement, points-shortage and fullscreen-video overlays, which are drawn
 * above the NavHost. The toolbar title, back action and right-side link are chosen from the
 * current route string.
 */
package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.compose.ConfirmDialog
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.bgColor
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.digital.speach.component.DigitalAgreementDialog
import com.lorbezo.ai.ui.digital.speach.component.DigitalFullscreenVideoLayer
import com.lorbezo.ai.ui.digital.speach.component.DigitalImageSampleDialog
import com.lorbezo.ai.ui.digital.speach.component.DigitalVideoSampleDialog
import com.lorbezo.ai.ui.digital.speach.component.FullscreenVideoPayload
import com.lorbezo.ai.ui.material.MaterialActivity
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.ui.vip.point.VipPointActivity
import com.lorbezo.ai.util.FragmentStateManager
import com.lorbezo.ai.util.VideoAutoSaveSettings

/**
 * Turns intent extras into parameters for DigitalHumanApp and supplies the callbacks that leave
 * this screen for other activities.
 */
class DigitalHumanActivity : BaseComposeActivity() {

    /**
     * The viewModels() delegate scopes the view model to this activity, so both navigation routes
     * receive the same instance.
     */
    private val digitalHumanViewModel: DigitalHumanViewModel by viewModels()

    companion object {
        // Intent extra keys that a caller uses to pre-fill the screen; every one is optional.
        const val EXTRA_SCRIPT_ID = "scriptId"
        const val EXTRA_SCRIPT_CONTENT = "scriptContent"
        const val EXTRA_IN_RECORD_PLAN = "inRecordPlan"
    }

    override fun setComposeContent() {
        // A missing id reads as -1, and takeIf turns any negative value into null. For example, 0
        // is kept, while an absent extra (-1) becomes null.
        val scriptId = intent.getIntExtra(EXTRA_SCRIPT_ID, -1).takeIf { it >= 0 }
        // This is null when the extra is absent, and it is passed through unchanged as
        // sourceScriptContent.
        val scriptContent = intent.getStringExtra(EXTRA_SCRIPT_CONTENT)
        // Defaults to false when the caller does not set the flag.
        val inRecordPlan = intent.getBooleanExtra(EXTRA_IN_RECORD_PLAN, false)
        setComposeContent {
            // Both onChooseMaterial and onViewGeneratedVideo call finish() after starting the next
            // activity, so this screen is not left underneath it. onViewGeneratedVideo first
            // stores checkbox state 1 through FragmentStateManager before opening MyWorksActivity.
            DigitalHumanApp(
                statusBarPadding = getStatusBarPadding(),
                digitalHumanViewModel = digitalHumanViewModel,
                sourceScriptId = scriptId,
                sourceScriptContent = scriptContent,
                sourceInRecordPlan = inRecordPlan,
                onExit = {
                    finish()
                },
                onChooseMaterial = {
                    startActivity(
                        Intent(this, MaterialActivity::class.java).apply {
                            // The category extra is added only for a non-blank name, so a null or
                            // blank setting starts MaterialActivity without it.
                            val categoryName = VideoAutoSaveSettings.getCustomerCategoryName()
                            if (!categoryName.isNullOrBlank()) {
                                putExtra("initial_primary_category_name", categoryName)
                            }
                        }
                    )
                    finish()
                },
                onViewGeneratedVideo = {
                    FragmentStateManager.saveMyProductCheckBoxState(1)
                    startActivity(Intent(this, MyWorksActivity::class.java))
                    finish()
                }
            )
        }
    }
}

/**
 * Route strings used to register destinations and, in DigitalHumanApp, to pick the title, back
 * behaviour and toolbar link.
 */
private const val ROUTE_DIGITAL_HUMAN = "digital_human"
private const val ROUTE_CLONE_VOICE = "clone_voice"

/**
 * 数字人制作 + 克隆声音 NavHost，共用 [DigitalHumanViewModel]。
 */
@Composable
fun DigitalHumanApp(
    statusBarPadding: Dp,
    digitalHumanViewModel: DigitalHumanViewModel,
    sourceScriptId: Int? = null,
    sourceScriptContent: String? = null,
    sourceInRecordPlan: Boolean = false,
    onExit: () -> Unit,
    onChooseMaterial: () -> Unit,
    onViewGeneratedVideo: () -> Unit
) {
    // Visibility flags for the two "generation notes" sample sheets; only the toolbar link sets
    // them to true.
    val showImageSampleSheet = remember { mutableStateOf(false) }
    val showVideoSampleSheet = remember { mutableStateOf(false) }
    val showDigitalAgreementDialog = remember { mutableStateOf(false) }
    // -1 means no media item is targeted; a value of 0 or more selects the item that the agreement
    // dialog may delete.
    val agreementMediaIndex = remember { mutableStateOf(-1) }
    // Tells the disagree path whether the targeted index belongs to the video list or the image
    // list.
    val agreementMediaIsVideo = remember { mutableStateOf(false) }
    // When this holds an action, the agreement dialog gates it; when null, the dialog runs in
    // delete mode.
    val pendingAgreementAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // A counter owned here and passed only to the digital-human route, so its value survives
    // navigation to the clone-voice route.
    val uploadCardTrigger = remember { mutableStateOf(0) }
    // Chooses which sample sheet the toolbar link opens: true means the image sheet, false the
    // video sheet.
    val isPhotoTabSelected = remember { mutableStateOf(true) }
    // A non-null payload both shows the fullscreen layer and enables the back handler below.
    val fullscreenVideoPayload = remember { mutableStateOf<FullscreenVideoPayload?>(null) }
    val showPointInsufficientDialog = remember { mutableStateOf(false) }
    // An empty string makes the points dialog fall back to its default subtitle.
    val pointInsufficientCustomMessage = remember { mutableStateOf("") }
    val navController = rememberNavController()
    // Null until the NavHost has a back-stack entry. In that case the title is the default one,
    // back calls onExit and no toolbar link is shown.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val context = LocalContext.current
    // Enabled only while a video is fullscreen, so system back closes the layer first. At any
    // other time, back goes to the NavHost or the activity.
    BackHandler(enabled = fullscreenVideoPayload.value != null) {
        fullscreenVideoPayload.value = null
    }

    // Any route other than clone voice, including null, gets the video-making title.
    val title = if (route == ROUTE_CLONE_VOICE) "克隆声音" else "数字人视频制作"
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        contentAlignment = Alignment.TopStart
    ) {
        // A 220 dp gradient band drawn first in the Box, so the Column that follows paints over
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFC4A7FF),
                            Color(0xFFF5F6F9)
                        )
                    )
                )
        )
        // Top padding equal to the status bar height keeps the toolbar below the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusBarPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Toolbar(
                title = title,
                onBackClick = {
                    when (route) {
                        // From clone voice, back pops to the digital-human destination; from the
                        // start route there is nothing to pop, so the activity exits.
                        ROUTE_CLONE_VOICE -> navController.popBackStack()
                        else -> onExit()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                rightContent = {
                    when (route) {
                        // The "generation notes" link appears only on the digital-human route; the
                        // clone-voice route gets an empty right slot.
                        ROUTE_DIGITAL_HUMAN -> {
                            Text(
                                text = "生成须知",
                                color = Color(0xFF111B43),
                                fontSize = 14.sp,
                                modifier = Modifier.clickableNoIndication {
                                    // The tab is read at click time, so the link follows the
                                    // latest tab choice.
                                    val isPhoto = isPhotoTabSelected.value
                                    if (isPhoto) {
                                        showImageSampleSheet.value = true
                                    } else {
                                        showVideoSampleSheet.value = true
                                    }
                                }
                            )
                        }
                    }
                }
            )
            // Both destinations are registered on every build of the graph, and the digital-human
            // route is the start destination.
            NavHost(
                navController = navController,
                startDestination = ROUTE_DIGITAL_HUMAN,
                modifier = Modifier.fillMaxSize()
            ) {
                    // Receives nearly every shared state, so overlays set from that page are drawn
                    // by this composable above the NavHost.
                    digitalHumanRoute(
                        digitalHumanViewModel = digitalHumanViewModel,
                        onChooseMaterial = onChooseMaterial,
                        onExit = onExit,
                        onViewGeneratedVideo = onViewGeneratedVideo,
                        fullscreenVideoPayload = fullscreenVideoPayload,
                        agreementMediaIndex = agreementMediaIndex,
                        agreementMediaIsVideo = agreementMediaIsVideo,
                        pendingAgreementAction = pendingAgreementAction,
                        showDigitalAgreementDialog = showDigitalAgreementDialog,
                        pointInsufficientCustomMessage = pointInsufficientCustomMessage,
                        showPointInsufficientDialog = showPointInsufficientDialog,
                        sourceScriptId = sourceScriptId,
                        sourceInRecordPlan = sourceInRecordPlan,
                        sourceScriptContent = sourceScriptContent,
                        isPhotoTabSelected = isPhotoTabSelected,
                        uploadCardTrigger = uploadCardTrigger,
                        navController = navController
                    )
                    // Gets only the points-shortage state, so the clone-voice page can raise the
                    // same top-up dialog.
                    cloneVoiceRoute(
                        digitalHumanViewModel = digitalHumanViewModel,
                        navController = navController,
                        context = context,
                        pointInsufficientCustomMessage = pointInsufficientCustomMessage,
                        showPointInsufficientDialog = showPointInsufficientDialog
                    )
            }
        }

        // Both callbacks only close the sheet; "我已知晓" is purely an acknowledgement.
        if (showImageSampleSheet.value) {
            DigitalImageSampleDialog(
                onDismiss = { showImageSampleSheet.value = false },
                onConfirm = { showImageSampleSheet.value = false },
                confirmText = "我已知晓"
            )
        }
        // onUploadClick only hides the sheet here and starts no upload.
        if (showVideoSampleSheet.value) {
            DigitalVideoSampleDialog(
                onDismiss = { showVideoSampleSheet.value = false },
                onUploadClick = { showVideoSampleSheet.value = false },
                finalButtonText = "我已知晓"
            )
        }
        // Always composed, with visibility derived from the payload; dismissing clears the
        // payload, which also turns off the back handler.
        DigitalFullscreenVideoLayer(
            visible = fullscreenVideoPayload.value != null,
            payload = fullscreenVideoPayload.value,
            statusBarPadding = statusBarPadding,
            onDismiss = { fullscreenVideoPayload.value = null }
        )
        // On agree, the pending action is read before the state is reset and invoked afterwards.
        // That action can therefore reopen the dialog with new state without the reset erasing it.
        if (showDigitalAgreementDialog.value) {
            // Shared agreement dialog with two modes. With a pending action it gates that action.
            // With no action but an index of 0 or more, disagreeing deletes that media item. Every
            // exit path resets the index to -1 and clears the action, so a stale target is never
            // reused.
            DigitalAgreementDialog(
                onDismiss = {
                    showDigitalAgreementDialog.value = false
                    agreementMediaIndex.value = -1
                    pendingAgreementAction.value = null
                },
                onDisagreeClick = {
                    if (pendingAgreementAction.value == null && agreementMediaIndex.value >= 0) {
                        // The media-type flag picks deleteVideo or deleteImage on the view model
                        // for the targeted index.
                        if (agreementMediaIsVideo.value) {
                            digitalHumanViewModel.deleteVideo(agreementMediaIndex.value)
                        } else {
                            digitalHumanViewModel.deleteImage(agreementMediaIndex.value)
                        }
                    }
                    showDigitalAgreementDialog.value = false
                    agreementMediaIndex.value = -1
                    pendingAgreementAction.value = null
                },
                onAgreeClick = {
                    val action = pendingAgreementAction.value
                    showDigitalAgreementDialog.value = false
                    agreementMediaIndex.value = -1
                    pendingAgreementAction.value = null
                    action?.invoke()
                }
            )
        }
        // The custom message is shown when set; a blank one falls back to the default text. The
        // flag is cleared on every exit, and confirming also opens the points top-up screen.
        ConfirmDialog(
            visible = showPointInsufficientDialog.value,
            title = "积分不足",
            subtitle = pointInsufficientCustomMessage.value.ifBlank { "您的积分不足，解锁更多积分" },
            leftButtonText = "取消",
            rightButtonText = "去充值",
            onLeftClick = { showPointInsufficientDialog.value = false },
            onRightClick = {
                showPointInsufficientDialog.value = false
                context.startActivity(VipPointActivity.createIntent(context))
            },
            onDismissRequest = { showPointInsufficientDialog.value = false }
        )
    }
}

/**
 * 数字人制作页路由：页面内容由 [DigitalHumanAppScreenContent] 持有的共享状态与回调渲染。
 */
internal fun NavGraphBuilder.digitalHumanRoute(
    digitalHumanViewModel: DigitalHumanViewModel,
    onChooseMaterial: () -> Unit,
    onExit: () -> Unit,
    onViewGeneratedVideo: () -> Unit,
    fullscreenVideoPayload: MutableState<FullscreenVideoPayload?>,
    agreementMediaIndex: MutableState<Int>,
    agreementMediaIsVideo: MutableState<Boolean>,
    pendingAgreementAction: MutableState<(() -> Unit)?>,
    showDigitalAgreementDialog: MutableState<Boolean>,
    pointInsufficientCustomMessage: MutableState<String>,
    showPointInsufficientDialog: MutableState<Boolean>,
    sourceScriptId: Int?,
    sourceInRecordPlan: Boolean,
    sourceScriptContent: String?,
    isPhotoTabSelected: MutableState<Boolean>,
    uploadCardTrigger: MutableState<Int>,
    navController: NavHostController
) {
    // The content object is built from the shared state when the graph is built. The composable
    // destination then invokes it with the NavBackStackEntry.
    val content = DigitalHumanAppScreenContent(
        digitalHumanViewModel,
        onChooseMaterial,
        onExit,
        onViewGeneratedVideo,
        fullscreenVideoPayload,
        agreementMediaIndex,
        agreementMediaIsVideo,
        pendingAgreementAction,
        showDigitalAgreementDialog,
        pointInsufficientCustomMessage,
        showPointInsufficientDialog,
        sourceScriptId,
        sourceInRecordPlan,
        sourceScriptContent,
        isPhotoTabSelected,
        uploadCardTrigger,
        navController
    )
    // The single destination for ROUTE_DIGITAL_HUMAN, matching the NavHost start destination.
    composable(ROUTE_DIGITAL_HUMAN) { content(it) }
}

/**
 * 克隆声音路由：内容见 [CloneVoiceRouteContent]。
 */
internal fun NavGraphBuilder.cloneVoiceRoute(
    digitalHumanViewModel: DigitalHumanViewModel,
    navController: NavHostController,
    context: Context,
    pointInsufficientCustomMessage: MutableState<String>,
    showPointInsufficientDialog: MutableState<Boolean>
) {
    // Built from the activity-level Context, which the clone-voice content can use for activity
    // starts or resources.
    val content = CloneVoiceRouteContent(
        digitalHumanViewModel,
        navController,
        context,
        pointInsufficientCustomMessage,
        showPointInsufficientDialog
    )
    // Reached by navigating to ROUTE_CLONE_VOICE; the toolbar back action pops this entry.
    composable(ROUTE_CLONE_VOICE) { content(it) }
}
