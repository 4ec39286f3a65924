package com.lorbezo.ai.util.pag.style

/**
 * PagGroup uses the default instance for cover and titlePag when none is given.
 */
data class PagModel(
    val pagName: String = "", // 示例：a1.pag / b1.pag / title.pag
    val layerOrder: List<Int> = emptyList() // 示例：[0,2]
)
