/*
 * Replaces a script's record: removes its logId entry, then adds a plan by id.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptBean

internal suspend fun MyProductFragment.replaceRecordPlan(bean: ScriptBean) {
    productViewModel.removeHasRecord(bean.logId ?: 0, selectStatus)
    productViewModel.addRecordPlan(bean.id)
}
