package com.lorbezo.ai.bean

import java.io.Serializable

/**
 * Implements Serializable, so any field added here must be serializable too.
 */
data class ScriptEditContentBean(val id: Int, val editContent: String) : Serializable
