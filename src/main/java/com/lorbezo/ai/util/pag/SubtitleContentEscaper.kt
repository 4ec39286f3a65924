package com.lorbezo.ai.util.pag

// Escapes backslashes and line breaks so each subtitle content stays on a single log line.
private object SubtitleContentEscaper : Function1<String, CharSequence> {
    /**
     * Backslashes are escaped first so the backslashes added by the \r and \n escapes are not
     * doubled.
     */
    override fun invoke(it: String): CharSequence = it.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")
}
