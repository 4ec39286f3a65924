/*
 * Hosts a two-page ViewPager2 with two radio buttons acting as tabs, and keeps the current page,
 * the checked buttons and the FragmentStateManager flag in step. A button click moves the pager
 * with animation and saves the flag. Any page selection, swiped or programmatic, re-checks the
 * buttons and saves the flag again. restoreFragmentState runs on initialize and on every onResume,
 * jumping without animation to page 1 when the flag is true and to page 0 otherwise. A login
 * prompt shows while AccountUtil reports no login, and is refreshed on resume and when the
 * fragment is unhidden.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.databinding.FragmentRecordLayoutBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.ui.record.adapter.RecordPagerAdapter
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.FragmentStateManager

/**
 * 录制Fragment - 包含两个子页面
 */
class RecordFragment : BaseFragment<FragmentRecordLayoutBinding>(FragmentRecordLayoutBinding::inflate) {

    private lateinit var pagerAdapter: RecordPagerAdapter
    /**
     * True only while the pager reports SCROLL_STATE_DRAGGING; it is reset to false before each
     * programmatic page change.
     */
    private var isUserScrolling = false // 标记是否是用户滑动还是程序控制滑动

    override fun initialize() {
        super.initialize()

        // 设置ViewPager2适配器
        pagerAdapter = RecordPagerAdapter(requireActivity())
        binding.viewPager.adapter = pagerAdapter

        // 监听页面滑动
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateRadioButtonState(position)
                // Page 1 is saved as true and any other page as false; this fires for
                // setCurrentItem calls as well as swipes.
                FragmentStateManager.saveRecordFragmentState(position == 1)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // 记录是否是用户手势滑动
                isUserScrolling = (state == ViewPager2.SCROLL_STATE_DRAGGING)
            }
        })

        // 点击 dpsCb RadioButton - 切换到第二页，带滑动动画
        binding.dpsCb.setOnClickListener {
            // Acts only when the click leaves this button checked; the other button is unchecked
            // here explicitly.
            if (binding.dpsCb.isChecked) {
                // 先取消另一个RadioButton的选中状态
                binding.wdzpCb.isChecked = false
                // 标记是程序控制的切换
                isUserScrolling = false
                binding.viewPager.setCurrentItem(1, true)
                // 保存页面状态
                FragmentStateManager.saveRecordFragmentState(true)
            }
        }

        // 点击"我的作品" RadioButton - 切换到第一页，带滑动动画
        binding.wdzpCb.setOnClickListener {
            // Mirror of the dpsCb handler, targeting page 0 and saving false.
            if (binding.wdzpCb.isChecked) {
                // 先取消另一个RadioButton的选中状态
                binding.dpsCb.isChecked = false
                // 标记是程序控制的切换
                isUserScrolling = false
                binding.viewPager.setCurrentItem(0, true)
                // 保存页面状态
                FragmentStateManager.saveRecordFragmentState(false)
            }
        }

        // 恢复页面状态
        restoreFragmentState()
        // 未登录时显示登录提示
        if (!AccountUtil.isLogin()){
            // This only shows the prompt; hiding it when logged in is handled by onResume and
            // onHiddenChanged.
            binding.llLogin.visibility = View.VISIBLE
        }

        binding.tvLogin.setOnClickListener {
            val intent = Intent(requireActivity(), LoginActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // 恢复页面状态
        restoreFragmentState()
        // Re-evaluated on every resume, so returning from LoginActivity after logging in hides the
        // prompt.
        binding.llLogin.visibility = if (AccountUtil.isLogin()) View.GONE else View.VISIBLE
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Fragment显示时，重新设置StatusBar（透明背景，深色图标）
            if (hasViewBinding) {
                ImmersionBar.with(this, false).apply {
                    transparentBar()
                    statusBarDarkFont(true)
                    navigationBarDarkIcon(true)
                    init()
                }
                binding.llLogin.visibility = if (AccountUtil.isLogin()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * 恢复Fragment状态
     */
    private fun restoreFragmentState() {
        // Because this runs on both initialize and onResume, the saved flag overrides whatever
        // page the pager currently shows.
        val isRecordFragment = FragmentStateManager.getRecordFragmentState()
        val targetItem = if (isRecordFragment) 1 else 0
        
        isUserScrolling = false // 标记为程序控制的切换
        if (binding.viewPager.currentItem != targetItem) {
            // The jump is posted and rechecks isAdded and view, because the fragment may lose its
            // view before the posted block runs.
            binding.viewPager.post {
                if (isAdded && view != null) {
                    binding.viewPager.setCurrentItem(targetItem, false) // smoothScroll = false，禁用动画
                    updateRadioButtonState(targetItem)
                }
            }
        } else {
            // Already on the target page, so only the buttons need syncing.
            updateRadioButtonState(targetItem)
        }
    }

    /**
     * 更新RadioButton状态
     */
    private fun updateRadioButtonState(position: Int) {
        // Any position other than 0 or 1 leaves both buttons unchanged.
        when(position){
            0 -> {
                binding.wdzpCb.isChecked = true
                binding.dpsCb.isChecked = false
            }
            1 -> {
                binding.dpsCb.isChecked = true
                binding.wdzpCb.isChecked = false
            }
        }
    }
}
