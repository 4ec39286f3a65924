/*
 * Holds the dependencies for the video crop destination and, when invoked with a back stack entry,
 * shows PipVideoCropScreen bound to the shared view model. It wires back presses to a
 * PipVideoCropBackHandler for the nav controller. Confirmed crops go to a PipVideoCropConfirm
 * built from the same view model, scope, context and callbacks.
 */
package com.lorbezo.ai.ui.pip

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class PipVideoCropRoute(
    private val sharedViewModel: PipDesignSharedViewModel,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onComplete: (PipTemplate, String, Boolean, Long, Long) -> Unit,
    private val onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?,
) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        // Neither handler is wrapped in remember, so both are built anew on each recomposition.
        PipVideoCropScreen(
            sharedViewModel = sharedViewModel,
            onBackClick = PipVideoCropBackHandler(navController),
            onCropped = PipVideoCropConfirm(
                sharedViewModel = sharedViewModel,
                scope = scope,
                context = context,
                onComplete = onComplete,
                onBakeVideoCrop = onBakeVideoCrop,
            ),
        )
    }
}
