/*
 * Function object that returns its Int argument unchanged.
 */
package com.lorbezo.ai.ui.record.component

internal object IdentityIntOne : (Int) -> Int {
    override fun invoke(it: Int) = it
}
