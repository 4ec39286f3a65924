/*
 * A shared no-argument callback for the volume slider that does nothing.
 */
package com.lorbezo.ai.ui.record.component

private object VolumeSliderNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
