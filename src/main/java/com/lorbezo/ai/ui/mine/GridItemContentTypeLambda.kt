/*
 * Adapts a per-item contentType function to the grid's per-index form by looking up the item in
 * items first.
 */
package com.lorbezo.ai.ui.mine

// 对于 contentType lambda
class GridItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {  // 直接实现Function1接口
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
