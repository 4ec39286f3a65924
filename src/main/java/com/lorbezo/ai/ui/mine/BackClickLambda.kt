/*
 * Wraps a back-click callback in a class that forwards each invocation to it.
 */
package com.lorbezo.ai.ui.mine

class BackClickLambda(
    private val onBackClick: () -> Unit
) : Function0<Unit> {  // 直接实现Function0接口
    override fun invoke() {
        onBackClick()
    }
}
