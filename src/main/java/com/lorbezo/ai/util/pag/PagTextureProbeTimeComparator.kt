/*
 * Orders texture probe points by ascending timeUs; points with equal times compare as equal.
 */
package com.lorbezo.ai.util.pag

internal class PagTextureProbeTimeComparator<T> : java.util.Comparator<NewDealPagUtil.PagTextureProbePoint> {
    override fun compare(o1: NewDealPagUtil.PagTextureProbePoint, o2: NewDealPagUtil.PagTextureProbePoint): Int = compareValues(o1.timeUs, o2.timeUs)
}
