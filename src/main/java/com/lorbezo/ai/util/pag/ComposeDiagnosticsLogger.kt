/*
 * Passes each event and message to the diagnostics logger, and drops them when the logger is null.
 */
package com.lorbezo.ai.util.pag

internal class ComposeDiagnosticsLogger(
    private val diagnostics: PagComposeDiagnosticLogger?
) : Function2<String, String, Unit> {
    override fun invoke(event: String, message: String) {
        diagnostics?.log(event, message)
    }
}
