/*
 * A parameterless action that does nothing when invoked.
 */
package com.lorbezo.ai.ui.smartshootingediting

internal val NoOpAction2: () -> Unit = {}
