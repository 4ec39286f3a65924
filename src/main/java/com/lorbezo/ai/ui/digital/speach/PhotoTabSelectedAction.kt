/*
 * Stores the photo-tab selection, the flag SampleSheetAction reads when it is given the same
 * state.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

internal class PhotoTabSelectedAction(
    private val isPhotoTabSelectedState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        isPhotoTabSelectedState.value = selected
    }
}
