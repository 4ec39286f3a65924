/*
 * Supplies a ViewPager2 with two fixed pages, MyProductFragment at index 0 and NeedRecordFragment
 * at index 1, building a new fragment each time FragmentStateAdapter asks for a page.
 */
package com.lorbezo.ai.ui.record.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lorbezo.ai.ui.record.MyProductFragment
import com.lorbezo.ai.ui.record.NeedRecordFragment

/**
 * 录制页面ViewPager适配器
 * 管理我的作品和记录我的需求两个Fragment
 */
class RecordPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    companion object {
        const val MY_PRODUCT_POSITION = 0
        const val NEED_RECORD_POSITION = 1
        const val TOTAL_COUNT = 2
    }

    override fun getItemCount(): Int {
        return TOTAL_COUNT
    }

    /**
     * The position constants must stay in step with TOTAL_COUNT: getItemCount reports 2, so the
     * pager only requests index 0 or 1, and any other index reaches the throwing branch.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            MY_PRODUCT_POSITION -> {
                // 我的作品Fragment
                MyProductFragment()
            }
            NEED_RECORD_POSITION -> {
                // 记录我的需求Fragment
                NeedRecordFragment()
            }
            else -> {
                throw IllegalArgumentException("Invalid position: $position")
            }
        }
    }
}
