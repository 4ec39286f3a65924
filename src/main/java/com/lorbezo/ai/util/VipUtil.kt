package com.lorbezo.ai.util

import com.lorbezo.ai.bean.VipInfo

/**
 * 会员状态工具类
 */
object VipUtil {

    /**
     * 是否有生效中的付费会员。
     *
     * A live super VIP of a paid type counts first. Otherwise the plain vipType must be a paid type,
     * not flagged expired, and its expTime must lie in the future; an expTime of 0 means the tier
     * was never opened.
     */
    fun hasActiveVip(vipInfo: VipInfo?): Boolean {
        vipInfo ?: return false
        val now = System.currentTimeMillis()
        val superVip = vipInfo.superVip
        if (superVip != null && isPaidVipType(superVip.vipType) && (superVip.expTime ?: 0L) > now) {
            return true
        }
        return isPaidVipType(vipInfo.vipType) &&
            vipInfo.isExpired != 1 &&
            (vipInfo.expTime ?: 0L) > now
    }

    /**
     * Only these four literal types count as paid.
     */
    private fun isPaidVipType(vipType: String?): Boolean {
        return vipType == "vip" ||
            vipType == "vip1" ||
            vipType == "vip2" ||
            vipType == "vip3"
    }
}
