/*
 * Lists the built-in templates, each backed by a .pag file under the pip asset folder, and looks
 * one up by key.
 */
package com.lorbezo.ai.ui.pip

object PipTemplates {
    private const val ASSET_DIR = "pip/"

    /** 模板列表：aspectRatio = 模板设计宽高比（16:9 约 1.78，9:16 约 0.56） */
    val DEFAULT: List<PipTemplate> = listOf(
        PipTemplate("full", "全屏", "${ASSET_DIR}全.pag", 9f / 16f),              // 0.56
        PipTemplate("center_horizontal", "居中横图", "${ASSET_DIR}中-横.pag", 16f / 9f),  // 1.78
        PipTemplate("center_vertical", "居中竖图", "${ASSET_DIR}中-竖.pag", 9f / 16f),  // 0.56
        PipTemplate("top_horizontal", "置于顶部", "${ASSET_DIR}上-横.pag", 16f / 9f),// 1.78
        PipTemplate("bottom_horizontal", "置于底部", "${ASSET_DIR}下-横.pag", 16f / 9f)// 1.78
    )

    /**
     * A null or unmatched key yields null, because no template key is null.
     */
    fun findByKey(key: String?): PipTemplate? = DEFAULT.find { it.key == key }
}
