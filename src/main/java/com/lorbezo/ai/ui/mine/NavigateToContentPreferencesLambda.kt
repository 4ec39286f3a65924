/*
 * Navigates to the "content_preferences" route on each invocation, pushing a new back stack entry
 * with every call.
 */
package com.lorbezo.ai.ui.mine

import androidx.navigation.NavHostController

class NavigateToContentPreferencesLambda(
    private val navController: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate("content_preferences")
    }
}
