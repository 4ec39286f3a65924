/*
 * Forwards each invocation to the view model's savePreferences and holds no state of its own.
 */
package com.lorbezo.ai.ui.mine

import com.lorbezo.ai.mine.InterestPreferencesViewModel

class SavePreferencesLambda(
    private val viewModel: InterestPreferencesViewModel
) : Function0<Unit> {  // 直接实现Function0接口
    override fun invoke() {
        viewModel.savePreferences()
    }
}
