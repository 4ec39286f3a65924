/*
 * Suspends while the view model checks the record for scriptBeanID.
 */
package com.lorbezo.ai.ui.record

internal suspend fun RecordFinishActivity.checkRecord() {
    recordViewModel.checkRecord(scriptBeanID)
}
