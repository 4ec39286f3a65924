package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.ScriptBean

/**
 * Accepts a script and does nothing.
 */
private val NoOpScriptAction: (ScriptBean) -> Unit = {}
