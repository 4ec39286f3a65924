/*
 * Navigates to the route named "clone_voice" on the given controller each time it runs.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.navigation.NavHostController

internal class NavigateToCloneVoiceAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("clone_voice")
    }
}
