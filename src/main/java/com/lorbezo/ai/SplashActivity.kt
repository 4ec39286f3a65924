package com.lorbezo.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivitySplashBinding
import com.lorbezo.ai.login.AuthService
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.bean.RefreshTokenRequest
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.UserAgentDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.SysConfigManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 启动页（Splash）
 * 负责调用系统配置接口，并根据是否同意用户协议决定是否直接进入主页。
 */
class SplashActivity : BaseActivity<ActivitySplashBinding>(ActivitySplashBinding::inflate) {

    /**
     * Shared by requestSysConfig, which both collects its sysConfigInfoState and starts the fetch.
     */
    private val settingViewModel by viewModels<SettingViewModel>()

    /**
     * 初始化 Splash 布局、系统配置请求以及启动跳转逻辑。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // MMKV is initialized here, before the delayed block below reads the agreement flag from
        // the default instance.
        MMKV.initialize(this)

        // Started before the one-second delay, so the config request runs while the splash is
        // shown.
        requestSysConfig()

        binding.clSplash.postDelayed({
            // The activity may be finished or destroyed during the 1000 ms delay, and in that case
            // no dialog or activity is started.
            if (isFinishing || isDestroyed) return@postDelayed
            // A stored 0, or no stored value (the default is 0), means the user agreement was not
            // accepted, so the dialog is shown. Any other value goes straight to the token refresh
            // and the main screen.
            if (MMKV.defaultMMKV().getInt("userAgentAgree", 0) == 0) {
                val dialog = UserAgentDialog(this)
                // When the dialog closes, the splash finishes and the login screen opens instead
                // of the main screen.
                dialog.closeDialog = {
                    finish()
                    startActivity(Intent(this, LoginActivity::class.java))
                }
                dialog.show()
            } else {
                navigateToMain()
            }
        }, 1000)
    }

    /**
     * 重置系统配置缓存并在启动页回调中写入最新配置。
     */
    private fun requestSysConfig() {
        // The reset runs before the collector is registered and the request is sent.
        SysConfigManager.resetForAppLaunch()
        lifecycleScope.launch {
            settingViewModel.sysConfigInfoState.collect { state ->
                if (state is UiState.Success) {
                    SysConfigManager.applyRemoteConfig(state.data.data)
                }
            }
        }
        // The fetch is started after the collector coroutine has been launched.
        settingViewModel.getSysConfigInfo()
    }
    
    /**
     * 启动时续签 token，失败也允许继续进入首页。
     */
    private fun navigateToMain() {
        val refreshToken = SharedPrefTokenManager.getRefreshToken()

        // Without a refresh token, no network call is made and navigation happens at once.
        if (refreshToken != null) {
            // 有 refreshToken，尝试续签
            lifecycleScope.launch {
                try {
                    val authService = NetworkClient.createService(AuthService::class.java)
                    val response = authService.refreshToken(RefreshTokenRequest(refreshToken = refreshToken))

                    if (response.isSuccessful) {
                        val data = response.body()?.data
                        // A successful HTTP status with a null body or null data saves nothing,
                        // but navigation still follows.
                        if (data != null) {
                            SharedPrefTokenManager.saveTokens(data.accessToken, data.refreshToken)
                            LogUtil.i(TAG, "启动时 Token 续签成功")
                        }
                    } else {
                        // 续签失败，也进入主页
                        LogUtil.w(TAG, "启动时 Token 续签失败: ${response.code()}")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops with the lifecycle.
                    // Otherwise it would be logged and would navigate as if the refresh had
                    // failed.
                    throw e
                } catch (e: Exception) {
                    // 异常时也进入主页
                    LogUtil.w(TAG, "启动时 Token 续签异常: ${e.message}")
                }

                // Reached after success, after an HTTP failure, or after any non-cancellation
                // exception, so the refresh result does not block entry to the main screen.
                goToMainActivity()
            }
        } else {
            // 没有 refreshToken，直接进入主页
            goToMainActivity()
        }
    }

    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes the splash and any other activity in the task,
        // so Back from the main screen does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun enableAutoUpdateCheck(): Boolean {
        // Returning false turns off the automatic update check that BaseActivity offers through
        // this hook.
        return false
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
