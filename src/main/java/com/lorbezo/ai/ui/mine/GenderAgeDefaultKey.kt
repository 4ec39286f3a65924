/*
 * Function object that ignores its argument and always returns null.
 */
package com.lorbezo.ai.ui.mine

internal object GenderAgeDefaultKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?) = null
}
