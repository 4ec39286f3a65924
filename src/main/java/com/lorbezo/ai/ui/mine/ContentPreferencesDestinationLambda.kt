/*
 * Builds the content preferences destination. Each composition hands ContentPreferencesScreen the
 * shared view model together with save, skip and back handlers made from the constructor's
 * arguments.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorbezo.ai.mine.InterestPreferencesViewModel

// ContentPreferencesScreen对应的Lambda类
class ContentPreferencesDestinationLambda(
    private val viewModel: InterestPreferencesViewModel,
    private val onSkipClick: () -> Unit,
    private val entryType: String,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        // Only the skip handler is remembered, keyed on onSkipClick. The save and back handlers
        // are new objects on every recomposition.
        ContentPreferencesScreen(
            viewModel = viewModel,
            onSaveClick = SavePreferencesLambda(viewModel),
            onSkipClick = remember(onSkipClick) { ContentSkipClickLambda(onSkipClick) },
            onBackClick = ContentBackClickLambda(entryType, navController, onBackClick)
        )
    }
}
