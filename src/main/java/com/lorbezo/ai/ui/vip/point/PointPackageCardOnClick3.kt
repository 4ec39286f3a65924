/*
 * Wraps a click callback and forwards each invocation to it unchanged, adding no behavior.
 */
package com.lorbezo.ai.ui.vip.point

internal class PointPackageCardOnClick3(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClick()
    }
}
