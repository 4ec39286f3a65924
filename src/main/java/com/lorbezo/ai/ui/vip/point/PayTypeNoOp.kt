/*
 * Stateless empty callback object. Invoking it has no effect, and one instance serves every
 * caller.
 */
package com.lorbezo.ai.ui.vip.point

internal object PayTypeNoOp : () -> Unit {
    override fun invoke() {}
}
