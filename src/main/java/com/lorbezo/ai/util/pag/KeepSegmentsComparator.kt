/*
 * Orders pairs by their Long first element, ignoring the second value.
 */
package com.lorbezo.ai.util.pag

private class KeepSegmentsComparator<T> : java.util.Comparator<Pair<Long, T?>> {
    override fun compare(o1: Pair<Long, T?>, o2: Pair<Long, T?>): Int = compareValues(o1.first, o2.first)
}
