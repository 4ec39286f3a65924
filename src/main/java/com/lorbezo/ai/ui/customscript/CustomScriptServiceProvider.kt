/*
 * Supplies the custom script API: each invocation calls NetworkClient.createService for
 * CustomScriptService.
 */
package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.network.NetworkClient

internal object CustomScriptServiceProvider : () -> CustomScriptService {
    override fun invoke(): CustomScriptService = NetworkClient.createService(CustomScriptService::class.java)
}
