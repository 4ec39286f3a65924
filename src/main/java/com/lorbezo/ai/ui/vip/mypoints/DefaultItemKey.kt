/*
 * A function object that returns null for any item it gets.
 */
package com.lorbezo.ai.ui.vip.mypoints

private object DefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
