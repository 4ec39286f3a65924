/*
 * Function object that forwards each call to the given skip callback.
 */
package com.lorbezo.ai.ui.mine

internal class GenderAgeSkipAction(
    private val onSkipClick: () -> Unit,
) :
    () -> Unit {
    override operator fun invoke() {
        onSkipClick()
    }
}
