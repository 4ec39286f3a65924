/*
 * Implements the () -> CreationExtras function type, so an instance can be passed wherever an
 * extras lambda is expected.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 如果有 extrasProducer 则使用，否则回退到 Activity 的默认 Extras
 */
class ViewModelExtrasProducer(
   private val extrasProducer: (() -> CreationExtras)?,
   private val activity: ComponentActivity
) : () -> CreationExtras {
   override fun invoke(): CreationExtras {
      // The producer returns a non-null value, so the activity default is used only when no
      // producer was supplied.
      return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
   }
}
