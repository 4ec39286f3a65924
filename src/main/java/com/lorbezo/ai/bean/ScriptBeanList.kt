/*
 * Pairs a list of ScriptBean items with a total count that defaults to zero.
 */
package com.lorbezo.ai.bean

data class ScriptBeanList(
    val list:List<ScriptBean>,
    val total:Int = 0,
)
