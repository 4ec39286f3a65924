/*
 * Settings screen that shows the app version, opens web pages, starts an update check and handles
 * logout or a jump to login. initialize fills the header and collects the view model's
 * checkUpdateState for the life of the activity. A click on the update row sets isCheckingUpdate
 * and disables the row, then calls checkUpdate. The row unlocks again only when a Success or Error
 * state arrives. onResume shows or hides the login-dependent controls each time the screen returns
 * to the front.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActMineSettingBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.IntentUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.launch

class ActMineSetting :
    BaseActivity<ActMineSettingBinding>(ActMineSettingBinding::inflate) {

    /**
     * Returns false, so this screen turns off the base class's automatic update check. Here the
     * check starts from the update row click.
     */
    override fun enableAutoUpdateCheck(): Boolean = false

    private val settingViewModel by viewModels<SettingViewModel>()
    /**
     * True from an update-row click until a Success or Error state arrives. Together with the
     * disabled row, it blocks a second checkUpdate call while one is pending.
     */
    private var isCheckingUpdate = false

    override fun initialize() {
        binding.layoutTitle.tvTitle.text = getString(R.string.mine_setting)
        binding.tvUpdateInfo.text = settingViewModel.getVersionName()
        // Collection runs in lifecycleScope, so state emitted after any number of clicks keeps
        // reaching this handler.
        lifecycleScope.launch {
            settingViewModel.checkUpdateState.collect { state ->
                when (state) {
                    is UiState.Loading -> {
                        LogUtil.e("loading....")
                    }

                    is UiState.Success -> {
                        finishCheckingUpdate()
                        // For example, canUpdate 1 and needUpdate 0 shows a dialog that is not
                        // forced. A null remark becomes empty content.
                        if (state.data.data.canUpdate == 1) {
                            val link = state.data.data.downloadUrl
                            val isForce = state.data.data.needUpdate == 1
                            val content = state.data.data.remark ?: ""
                            showAppUpdateDialog(link, isForce, content)
                        } else {
                            // Any canUpdate value other than 1 counts as up to date, and the toast
                            // repeats the local version name.
                            ToastUtil.showShortMessage(this@ActMineSetting, "当前版本" + settingViewModel.getVersionName() + "，已为最新")
                        }
                    }

                    is UiState.Error -> {
                        finishCheckingUpdate()
                        ToastUtil.showShortMessage(this@ActMineSetting, "获取版本号失败", 0)
                    }
                }
            }
        }
    }

    /**
     * Rechecked on every resume, so returning from the login or logout screens refreshes the
     * controls. When logged out, the button keeps its space but stays hidden and disabled, and the
     * logout row takes no space.
     */
    override fun onResume() {
        super.onResume()
        binding.btnConfirm.visibility = if (AccountUtil.isLogin()) View.VISIBLE else View.INVISIBLE
        binding.btnConfirm.isEnabled = AccountUtil.isLogin()
        binding.rlLogout.visibility = if (!AccountUtil.isLogin()) View.GONE else View.VISIBLE
    }

    override fun setListeners() {
        binding.layoutTitle.ivBack.setOnClickListener {
            finish()
        }
        binding.rlSettingUserAgreement.setOnClickListener {
            IntentUtil.startToWebIntent(this, "http://docs.example/app/agreement_user.html", "用户协议")
        }

        binding.rlPrivacyAgreement.setOnClickListener {
            IntentUtil.startToWebIntent(this, "http://docs.example/app/privacy-policy.html", "隐私协议")
        }
        binding.rlFontsLicense.setOnClickListener {
            IntentUtil.startToWebIntent(this, "https://docs.example/app/fonts.html", "开源字体许可")
        }
        binding.rlFeedback.setOnClickListener {
            toast("我的客服")
        }
        binding.rlUpdate.setOnClickListener {
            if (!isCheckingUpdate) {
                isCheckingUpdate = true
                binding.rlUpdate.isEnabled = false
                settingViewModel.checkUpdate()
            }
        }

        binding.rlLogout.setOnClickListener {
            startActivity(Intent(this, ActMineLogout::class.java))
        }

        binding.btnConfirm.setOnClickListener {
            // The stored login is cleared before LoginActivity opens. This activity is not
            // finished, so it stays on the back stack.
            MMKVUtils.logout()
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Loading states do not call this, so the row stays disabled until the request ends.
     */
    private fun finishCheckingUpdate() {
        isCheckingUpdate = false
        binding.rlUpdate.isEnabled = true
    }
}
