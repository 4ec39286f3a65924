/*
 * Turns applyPipConfigUpdate into a plain () -> Unit callback by launching it on the given scope,
 * so callers need not suspend.
 */
package com.lorbezo.ai.ui.dev.pip

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在协程中更新画中画配置 */
internal class PipScreenConfigAction(
    private val scope: CoroutineScope,
    private val configState: MutableState<PipConfig>,
) : () -> Unit {
    override fun invoke() {
        // Every call launches a separate coroutine, and none is awaited.
        scope.launch { applyPipConfigUpdate(configState) }
    }
}
