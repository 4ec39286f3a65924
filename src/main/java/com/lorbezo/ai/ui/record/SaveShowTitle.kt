/*
 * Suspends while the view model stores the main and sub titles for logId.
 */
package com.lorbezo.ai.ui.record

internal suspend fun RecordFinishActivity.saveShowTitle(mainTitle: String, subTitle: String) {
    recordViewModel.updateShowTitle(logId, mainTitle, subTitle, "")
}
