/*
 * Hands each event and message to the diagnostics logger; nothing is logged when no logger was
 * given.
 */
package com.lorbezo.ai.util.pag

private class ComposeDiagnosticsLoggerFirst(
    private val diagnostics: PagComposeDiagnosticLogger?
) : Function2<String, String, Unit> {
    override fun invoke(event: String, message: String) {
        diagnostics?.log(event, message)
    }
}
