/*
 * A stateless singleton that maps every item, whatever its value, to null.
 */
package com.lorbezo.ai.ui.mine

/**
 * 对任意项始终返回null的默认函数
 */
object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
