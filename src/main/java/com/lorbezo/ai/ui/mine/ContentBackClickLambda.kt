/*
 * Chooses the back action by entry type: the "login" entry pops the navigation back stack, and
 * every other value calls the supplied callback.
 */
package com.lorbezo.ai.ui.mine

import androidx.navigation.NavHostController

class ContentBackClickLambda(
    private val entryType: String,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) : Function0<Unit> {  // 直接实现Function0接口
    override fun invoke() {
        // The match is exact and case-sensitive, so "Login" takes the callback path.
        if (entryType == "login") {
            navController.popBackStack()
        } else {
            onBackClick()
        }
    }
}
