/*
 * A payment-type click handler whose invocation has no effect.
 */
package com.lorbezo.ai.ui.vip.member

private data object PayTypeClick : () -> Unit {
    override fun invoke() = Unit
}
