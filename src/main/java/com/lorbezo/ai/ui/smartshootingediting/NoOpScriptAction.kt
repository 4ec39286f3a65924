/*
 * Script callback that accepts a ScriptBean and does nothing.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.ScriptBean

internal val NoOpScriptAction: (ScriptBean) -> Unit = {}
