/*
 * Deletes logId's script on lifecycleScope, so destroying the activity cancels it.
 */
package com.lorbezo.ai.ui.record

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun RecordFinishActivity.onDeleteScriptClick() {
    lifecycleScope.launch { recordViewModel.deleteScript(logId) }
}
