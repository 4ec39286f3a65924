/*
 * Binds one tab index to a click callback and passes that index when invoked.
 */
package com.lorbezo.ai.ui.vip.mymember

internal class TabClick(private val onTabClick: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() {
        onTabClick(index)
    }
}
