/*
 * Click action bound to one age option, which passes that option's id to the view model's
 * updateSelectedAge.
 */
package com.lorbezo.ai.ui.mine

import com.lorbezo.ai.bean.AgeOption
import com.lorbezo.ai.mine.InterestPreferencesViewModel

internal class SelectAgeAction(
    private val viewModel: InterestPreferencesViewModel,
    private val ageOption: AgeOption,
) :
    () -> Unit {
    override operator fun invoke() {
        viewModel.updateSelectedAge(ageOption.id)
    }
}
