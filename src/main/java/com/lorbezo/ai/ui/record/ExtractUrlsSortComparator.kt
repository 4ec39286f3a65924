/*
 * Sorts script videos by ascending sortNum; unset values sink to the end.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptVideoBean

class ExtractUrlsSortComparator : Comparator<ScriptVideoBean> {
    override fun compare(o1: ScriptVideoBean, o2: ScriptVideoBean): Int {
        // Zero or negative becomes Int.MAX_VALUE, so 0 sorts after 5.
        val s1 = if (o1.sortNum > 0) o1.sortNum else Int.MAX_VALUE
        val s2 = if (o2.sortNum > 0) o2.sortNum else Int.MAX_VALUE
        return compareValues(s1, s2)
    }
}
