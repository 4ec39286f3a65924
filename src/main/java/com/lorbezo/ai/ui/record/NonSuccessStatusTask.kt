/*
 * Logs a warning that includes the job's execute_status, then hands off to the activity's
 * dealCozeFail when run is called.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.util.LogUtil

class NonSuccessStatusTask(
    private val returnBean: CozeJobReturnBean,
    private val activity: RecordFinishActivity
) {
    fun run() {
        LogUtil.w("RecordFinishActivity", "handleCozeTaskSuccess---execute_status is not Success: ${returnBean.execute_status}")
        activity.dealCozeFail()
    }
}
