/*
 * Passes the current selectStatus; a null logId is sent as 0.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptBean

internal suspend fun MyProductFragment.removeSelectedHasRecord(bean: ScriptBean) {
    productViewModel.removeHasRecord(bean.logId ?: 0, selectStatus)
}
