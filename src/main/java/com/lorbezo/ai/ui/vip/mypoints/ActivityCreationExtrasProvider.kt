/*
 * Supplies ViewModel creation extras, using the given producer's result when one is provided and
 * otherwise the activity's default extras.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
