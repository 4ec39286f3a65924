/*
 * Forwards every event and message to the diagnostics logger; a null logger makes each call a
 * no-op.
 */
package com.lorbezo.ai.util.pag

private class ComposeDiagnosticsLoggerSecond(
    private val diagnostics: PagComposeDiagnosticLogger?
) : Function2<String, String, Unit> {
    override fun invoke(event: String, message: String) {
        diagnostics?.log(event, message)
    }
}
