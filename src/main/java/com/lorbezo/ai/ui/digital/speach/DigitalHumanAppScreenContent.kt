/*
 * Builds the DigitalHumanScreen for a navigation destination. It turns the MutableState holders
 * and callbacks passed at construction into the function objects the screen expects. The
 * agreement, point-shortage, fullscreen-video and photo-tab handlers are small action classes that
 * only write to those states, so whoever owns the states decides what happens when they change.
 * The upload-card trigger and the source-script fields are passed through as plain values.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorbezo.ai.ui.digital.speach.component.FullscreenVideoPayload

/**
 * Holds no state of its own. Each MutableState is owned by whoever constructs this class, so the
 * handlers only have an effect if the code that reads those states shares the same instances.
 */
internal class DigitalHumanAppScreenContent(
    private val digitalHumanViewModel: DigitalHumanViewModel,
    private val onChooseMaterial: () -> Unit,
    private val onExit: () -> Unit,
    private val onViewGeneratedVideo: () -> Unit,
    private val fullscreenVideoPayloadState: MutableState<FullscreenVideoPayload?>,
    private val agreementMediaIndexState: MutableState<Int>,
    private val agreementMediaIsVideoState: MutableState<Boolean>,
    private val pendingAgreementActionState: MutableState<(() -> Unit)?>,
    private val showDigitalAgreementDialogState: MutableState<Boolean>,
    private val pointInsufficientCustomMessageState: MutableState<String>,
    private val showPointInsufficientDialogState: MutableState<Boolean>,
    private val sourceScriptId: Int?,
    private val sourceInRecordPlan: Boolean,
    private val sourceScriptContent: String?,
    private val isPhotoTabSelectedState: MutableState<Boolean>,
    private val uploadCardTriggerState: MutableState<Int>,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        // Reading .value during composition subscribes this call to the trigger. A change to
        // uploadCardTriggerState therefore recomposes it and hands the new number to
        // triggerUploadCard.
        val uploadCardTrigger = uploadCardTriggerState.value
        // Most handlers are wrapped in remember keyed on their state objects, so the same instance
        // survives recompositions. NavigateToCloneVoiceAction is not wrapped, so a fresh one is
        // built on each recomposition.
        DigitalHumanScreen(
            viewModel = digitalHumanViewModel,
            onChooseMaterial = onChooseMaterial,
            onNavigateToCloneVoice = NavigateToCloneVoiceAction(navController),
            onExit = remember(onExit) { ExitAction(onExit) },
            onViewGeneratedVideo = onViewGeneratedVideo,
            onShowFullscreenVideo = remember(fullscreenVideoPayloadState) {
                ShowFullscreenVideoAction(fullscreenVideoPayloadState)
            },
            onAgreementMediaRequest = remember(
                agreementMediaIndexState,
                agreementMediaIsVideoState,
                pendingAgreementActionState,
                showDigitalAgreementDialogState
            ) {
                AgreementMediaAction(
                    agreementMediaIndexState,
                    agreementMediaIsVideoState,
                    pendingAgreementActionState,
                    showDigitalAgreementDialogState
                )
            },
            onAgreementRequestAction = remember(
                agreementMediaIndexState,
                agreementMediaIsVideoState,
                pendingAgreementActionState,
                showDigitalAgreementDialogState
            ) {
                AgreementRequestAction(
                    agreementMediaIndexState,
                    agreementMediaIsVideoState,
                    pendingAgreementActionState,
                    showDigitalAgreementDialogState
                )
            },
            onPointInsufficientRequired = remember(
                pointInsufficientCustomMessageState,
                showPointInsufficientDialogState
            ) {
                PointInsufficientAction(pointInsufficientCustomMessageState, showPointInsufficientDialogState)
            },
            triggerUploadCard = uploadCardTrigger,
            sourceScriptId = sourceScriptId,
            sourceInRecordPlan = sourceInRecordPlan,
            sourceScriptContent = sourceScriptContent,
            onPhotoTabSelected = remember(isPhotoTabSelectedState) {
                PhotoTabSelectedAction(isPhotoTabSelectedState)
            }
        )
    }
}
