/*
 * Orders videos by positive sortNum first; two unset entries compare equal.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptVideoBean

class PendingScriptSortComparator : Comparator<ScriptVideoBean> {
    override fun compare(o1: ScriptVideoBean, o2: ScriptVideoBean): Int {
        // A sortNum of -1 maps to Int.MAX_VALUE and follows 1.
        val s1 = if (o1.sortNum > 0) o1.sortNum else Int.MAX_VALUE
        val s2 = if (o2.sortNum > 0) o2.sortNum else Int.MAX_VALUE
        return compareValues(s1, s2)
    }
}
