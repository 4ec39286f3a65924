/*
 * Gets the isolated recorded-video path, or null, from the view model by script id.
 */
package com.lorbezo.ai.ui.record

internal suspend fun RecordActivity.isolateStablePath(): String? {
    return recordViewModel.isolateRecordedVideo(scriptId = scriptBean.id)
}
