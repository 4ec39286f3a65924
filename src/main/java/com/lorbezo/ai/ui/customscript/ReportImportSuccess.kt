/*
 * Reports an import success for the script's id to the record view model, passing the fixed
 * argument 1.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal suspend fun VideoClipUploader.reportImportSuccess(scriptBean: ScriptBean) {
    recordViewModel.recordReport(scriptBean.id, 1)
}
