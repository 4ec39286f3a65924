/*
 * Handles the Boolean result of a cover save: it always clears the loading flag, then runs
 * onFinishClick on success or shows a short retry toast on failure.
 */
package com.lorbezo.ai.ui.cover

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.util.ToastUtil

class CoverSaveDoneOnResult(
    private val isLoading: MutableState<Boolean>,
    private val onFinishClick: () -> Unit,
    private val currentActivity: Activity,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        isLoading.value = false
        if (success) {
            onFinishClick()
        } else {
            ToastUtil.showShortMessage(currentActivity, "封面合成失败，请重试")
        }
    }
}
