/*
 * Suspends on removeHasRecord with logId and 2; a null logId throws.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptBean

internal suspend fun MyProductFragment.removeLatestHasRecord(bean: ScriptBean) {
    productViewModel.removeHasRecord(bean.logId!!, 2)
}
