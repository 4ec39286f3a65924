/*
 * Asks the view model to fetch the voice list, then pops the navigation back stack, in that order.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.navigation.NavHostController

internal class FetchVoiceAndPopAction(
    private val digitalHumanViewModel: DigitalHumanViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        digitalHumanViewModel.fetchVoiceList()
        navController.popBackStack()
    }
}
