/*
 * Supplies the activity's ViewModelStore, read from the activity on every invocation.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
