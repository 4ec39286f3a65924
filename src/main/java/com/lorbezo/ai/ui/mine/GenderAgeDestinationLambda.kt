/*
 * Builds the gender and age destination. It hands GenderAgeSelectionScreen the shared view model
 * plus next, skip and back handlers, and the next handler navigates to the content preferences
 * route.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorbezo.ai.mine.InterestPreferencesViewModel

class GenderAgeDestinationLambda(
    private val viewModel: InterestPreferencesViewModel,
    private val onSkipClick: () -> Unit,
    private val onBackClick: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        // The skip and back wrappers are remembered per callback, so recompositions reuse them.
        // The next handler is created anew each time.
        GenderAgeSelectionScreen(
            viewModel = viewModel,
            onNextClick = NavigateToContentPreferencesLambda(navController),
            onSkipClick = remember(onSkipClick) { SkipClickLambda(onSkipClick) },
            onBackClick = remember(onBackClick) { BackClickLambda(onBackClick) }
        )
    }
}
