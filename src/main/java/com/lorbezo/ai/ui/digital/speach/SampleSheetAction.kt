/*
 * Opens the image sample sheet when the photo tab is selected, and the video sample sheet
 * otherwise.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

internal class SampleSheetAction(
    private val isPhotoTabSelectedState: MutableState<Boolean>,
    private val showImageSampleSheetState: MutableState<Boolean>,
    private val showVideoSampleSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Sets only one flag to true and never clears the other sheet's flag.
        if (isPhotoTabSelectedState.value) {
            showImageSampleSheetState.value = true
        } else {
            showVideoSampleSheetState.value = true
        }
    }
}
