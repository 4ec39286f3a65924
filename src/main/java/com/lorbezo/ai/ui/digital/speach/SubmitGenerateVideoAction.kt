/*
 * Wraps submitGenerateVideo as a zero-argument callback. The parameters, view model, record-plan
 * flag and dialog state are fixed when the action is built and are passed on unchanged each time
 * it runs.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

internal class SubmitGenerateVideoAction(
    private val params: GenerateVideoParams,
    private val viewModel: DigitalHumanViewModel,
    private val sourceInRecordPlan: Boolean,
    private val pendingGenerateVideoParams: MutableState<GenerateVideoParams?>,
    private val generateEstimateMinutes: MutableState<Long?>,
    private val showGenerateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submitGenerateVideo(
            viewModel = viewModel,
            sourceInRecordPlan = sourceInRecordPlan,
            pendingGenerateVideoParams = pendingGenerateVideoParams,
            generateEstimateMinutes = generateEstimateMinutes,
            showGenerateDialog = showGenerateDialog,
            params = params,
        )
    }
}
