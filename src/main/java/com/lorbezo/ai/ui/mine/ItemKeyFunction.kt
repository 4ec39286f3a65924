package com.lorbezo.ai.ui.mine

/**
 * 项键函数（按索引取出列表项并生成键）
 *
 * @param key 键生成函数，接收列表项并返回用于标识列表项的键
 * @param items 列表项
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
