package com.lorbezo.ai.ui.mine

/**
 * 项内容类型函数（按索引取出列表项并生成内容类型）
 *
 * @param contentType 内容类型生成函数，接收列表项并返回内容类型标识
 * @param items 列表项
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index lookup as ItemKeyFunction, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
