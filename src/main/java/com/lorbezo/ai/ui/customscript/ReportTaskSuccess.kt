/*
 * Sends the script's id with the fixed argument 1 to recordReport, the same call the
 * import-success report makes.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.ScriptBean

internal suspend fun VideoClipUploader.reportTaskSuccess(script: ScriptBean) {
    recordViewModel.recordReport(script.id, 1)
}
