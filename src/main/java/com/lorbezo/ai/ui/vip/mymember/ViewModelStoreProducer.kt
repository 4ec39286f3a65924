/*
 * Returns the activity's own view model store, so view models kept there share the activity's
 * lifetime.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
