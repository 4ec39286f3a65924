/*
 * Runs the account-cancellation screen, where ticking the checkbox enables the confirm button, and
 * the confirm button opens a dialog whose confirming button asks the view model to log out. The
 * view model's logoutState is collected in observeData, and that collector alone reacts to the
 * result: success ends the session and opens the login screen, an error shows its message.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActMineLogoutBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.LogoutViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.CommonDialog
import com.lorbezo.ai.util.MMKVUtils
import kotlinx.coroutines.launch

/**
 * 账号注销界面
 */
class ActMineLogout : BaseActivity<ActMineLogoutBinding>(ActMineLogoutBinding::inflate) {
    /**
     * Created lazily by the viewModels delegate on first use and scoped to this activity.
     */
    private val logoutViewModel: LogoutViewModel by viewModels()
    
    override fun initialize() {
        // 设置标题
        binding.layoutTitle.tvTitle.text = getString(R.string.mine_setting_logout)
    }

    override fun setListeners() {
        // 设置返回按钮点击事件
        binding.layoutTitle.ivBack.setOnClickListener {
            finish()
        }
        
        // 设置复选框选中状态变化监听
        binding.cbLogout.setOnCheckedChangeListener { checkBox, isChecked ->
            // 根据复选框状态更新确认按钮的可用状态
            binding.btnConfirm.isEnabled = isChecked
        }
        
        // 设置确认按钮点击事件
        binding.btnConfirm.setOnClickListener {
            // 弹出确认注销对话框
            showLogoutConfirmDialog()
        }
    }
    
    /**
     * 显示确认注销对话框
     */
    private fun showLogoutConfirmDialog() {
        // The left button is the confirming one, so the colors, labels and logout call all sit on
        // the left side.
        CommonDialog.Builder(this)
            .setTitle("是否确认注销")
            .setLeftButtonText("确认")
            .setRightButtonText("取消")
            .setLeftButtonTextColor(ContextCompat.getColor(this, R.color.color_7514ff))
            .setRightButtonTextColor(ContextCompat.getColor(this, R.color.gray_888DA1))
            .setOnLeftButtonClickListener { _, _ ->
                // 调用注销API
                logoutViewModel.logout()
            }
            .setOnRightButtonClickListener { _, _ ->
                // 用户取消注销，不做处理
            }
            .show()
    }
    
    override fun observeData() {
        super.observeData()
        // This collector runs until lifecycleScope is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            logoutViewModel.logoutState.collect { state ->
                when (state) {
                    is UiState.Success<*> -> {
                        toast("账号注销成功")
                        // Runs before LoginActivity starts, so the stored session is cleared
                        // first.
                        MMKVUtils.logout()
                        startActivity(Intent(this@ActMineLogout, LoginActivity::class.java))
                        // Finishing keeps Back on the login screen from returning to this page.
                        finish()
                    }
                    is UiState.Error -> {
                        toast(state.message)
                    }
                    // Loading needs a branch so the when covers every state, but it changes
                    // nothing on screen.
                    UiState.Loading -> {
                    }
                }
            }
        }
    }

}
