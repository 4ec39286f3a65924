/*
 * Describes one picture-in-picture template and is Serializable, so it can be passed in an Intent
 * or Bundle.
 */
package com.lorbezo.ai.ui.pip

import java.io.Serializable

data class PipTemplate(
    val key: String,
    val displayName: String,
    /**  asset 下的相对路径，如 "pip/全.pag" */
    val assetPath: String,
    /** 模板宽高比，如 16/9 ≈ 1.78 */
    val aspectRatio: Float
) : Serializable
