/*
 * Hosts a two-screen Compose flow in an activity, for managing user scripts and editing one
 * script. CustomScriptApp pads the content below the status bar and hosts a NavHost that starts at
 * the manage route. The screens pass data through back stack saved-state handles. The manage entry
 * stores the script to edit, the edit screen reads it from its previous entry, and on return it
 * writes a refresh flag back into that same entry, which the manage screen watches.
 */
package com.lorbezo.ai.ui.customscript

import android.app.Activity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.bean.ScriptBean

class CustomScriptActivity : BaseComposeActivity() {

    private val viewModel: CustomScriptActivityViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            // Exiting from the manage screen sets RESULT_OK before finishing, so the caller gets a
            // result.
            CustomScriptApp(
                statusBarPadding = getStatusBarPadding(),
                onExit = {
                    setResult(Activity.RESULT_OK)
                    finish()
                },
            )
        }
    }
}

/**
 * The writing and reading sides must use the same key strings, or the values are silently not
 * found.
 */
private const val ROUTE_MANAGE = "custom_script_manage"
private const val ROUTE_EDIT = "custom_script_edit"
private const val KEY_EDIT_SCRIPT = "key_edit_script"
private const val KEY_NEED_REFRESH = "key_need_refresh"

@Composable
fun CustomScriptApp(
    statusBarPadding: Dp,
    onExit: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(top = statusBarPadding)
    ) {
        CustomScriptNavHost(
            modifier = Modifier.fillMaxSize(),
            onExit = onExit
        )
    }
}

@Composable
fun CustomScriptNavHost(
    modifier: Modifier = Modifier,
    onExit: () -> Unit
) {
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = ROUTE_MANAGE,
        modifier = modifier
    ) {
        composable(ROUTE_MANAGE) {
            val customScriptManageViewModel: CustomScriptManageViewModel = viewModel()
            // Set by the edit screen when the list has to be reloaded
            val needRefreshState: State<Boolean> =
                navController.currentBackStackEntry?.savedStateHandle?.getStateFlow(
                    KEY_NEED_REFRESH,
                    false
                )?.collectAsState()
                    ?: remember { mutableStateOf(false) }
            // Keyed on the flag value, so the effect reruns when it flips. Resetting it to false
            // after reloading lets a later true trigger another reload; otherwise the key would
            // stay unchanged.
            LaunchedEffect(needRefreshState.value) {
                if (needRefreshState.value) {
                    customScriptManageViewModel.loadScripts()
                    navController.currentBackStackEntry?.savedStateHandle?.set(
                        KEY_NEED_REFRESH,
                        false
                    )
                }
            }
            // A new script clears any bean left from an earlier edit, so the edit screen opens
            // empty. Editing stores the bean on this entry, which the edit destination reads as
            // its previous entry.
            CustomScriptManageScreen(
                viewModel = customScriptManageViewModel,
                onBackClick = onExit,
                onNewScriptClick = {
                    navController.currentBackStackEntry?.savedStateHandle?.remove<ScriptBean>(
                        KEY_EDIT_SCRIPT
                    )
                    navController.navigate(ROUTE_EDIT)
                },
                onEditScriptClick = { bean ->
                    navController.currentBackStackEntry?.savedStateHandle?.set(
                        KEY_EDIT_SCRIPT,
                        bean
                    )
                    navController.navigate(ROUTE_EDIT)
                }
            )
        }
        composable(ROUTE_EDIT) {
            val customScriptEditViewModel: CustomScriptEditViewModel = viewModel()
            // This becomes null on recomposition once the effect below has removed the key.
            val editScript = navController.previousBackStackEntry?.savedStateHandle?.get<ScriptBean>(KEY_EDIT_SCRIPT)
            CustomScriptEditScreen(
                viewModel = customScriptEditViewModel,
                onBackClick = { needRefresh ->
                    if (needRefresh) {
                        // The flag is set on the manage entry before popping, so that screen sees
                        // true once it is current again.
                        navController.previousBackStackEntry?.savedStateHandle?.set(
                            KEY_NEED_REFRESH,
                            true
                        )
                    }
                    navController.popBackStack()
                }
            )
            // Also reruns when editScript turns null after removal; initFromScript ignores every
            // call after its first, so the loaded fields survive.
            LaunchedEffect(editScript) {
                customScriptEditViewModel.initFromScript(editScript)
                navController.previousBackStackEntry?.savedStateHandle?.remove<ScriptBean>(
                    KEY_EDIT_SCRIPT
                )
            }
        }
    }
}
