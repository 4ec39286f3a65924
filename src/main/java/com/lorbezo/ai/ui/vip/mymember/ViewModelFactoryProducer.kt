/*
 * Returns the activity's default view model factory on each call, for use wherever a factory
 * producer is needed.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
