/*
 * Returns the activity's ViewModelStore, read from the activity on each invocation rather than
 * captured once.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ActivityViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
