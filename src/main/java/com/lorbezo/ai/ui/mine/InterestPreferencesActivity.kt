package com.lorbezo.ai.ui.mine

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.mine.InterestPreferencesViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.PreferencesEventManager
import kotlinx.coroutines.launch

class InterestPreferencesActivity : BaseComposeActivity() {
    private val viewModel: InterestPreferencesViewModel by viewModels()
    /**
     * If the extra is missing, the screen behaves as the login entry.
     */
    private var entryType: String = ENTRY_TYPE_LOGIN

    companion object {
        const val EXTRA_ENTRY_TYPE = "entry_type"
        const val ENTRY_TYPE_LOGIN = "login"
        const val ENTRY_TYPE_PROFILE = "profile"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取入口类型
        entryType = intent.getStringExtra(EXTRA_ENTRY_TYPE) ?: ENTRY_TYPE_LOGIN
        // The view model keeps its own copy of the entry type, and nextAction reads that copy
        // rather than this field.
        viewModel.setEntryType(entryType)
        
        initActions()
    }

    override fun setComposeContent() {
        setComposeContent {
            InterestPreferencesApp(
                statusBarPadding = statusBarPadding,
                entryType = entryType,
                viewModel = viewModel,
                onBack = {
                    startActivity(Intent(this, MainActivity::class.java))
                },
                onNext = {
                    nextAction()
                }
            )
        }
    }

    fun nextAction() {
        // A login entry opens MainActivity without finishing this screen. Any other entry type
        // just closes it.
        if (viewModel.entryType.value == ENTRY_TYPE_LOGIN)
            startActivity(Intent(this, MainActivity::class.java))
        else
            finish()
    }

    private fun initActions() {
        // 监听偏好配置状态
        viewModel.fetchPreferencesConfig()

        lifecycleScope.launch {
            viewModel.preferencesConfigState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // Saved preferences are fetched only after the config succeeds, so they
                        // are applied to options that are already loaded.
                        viewModel.updatePreferencesConfig(state.data.data)
                        // 获取用户保存的偏好
                        viewModel.fetchMyPreferences()
                    }
                    is UiState.Error -> toast(state.message)
                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            // Errors while loading saved preferences show no toast. The screen keeps its
            // config-only state.
            viewModel.myPreferencesState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        viewModel.updateMyPreferences(state.data.data)
                    }

                    else -> {}
                }
            }
        }

        // 监听保存偏好状态
        lifecycleScope.launch {
            viewModel.savePreferencesState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // Listeners are notified before nextAction runs, so they hear about the
                        // change before this screen is left or finished.
                        LogUtil.d("InterestPreferencesActivity", "Preferences saved successfully, notifying listeners")
                        // 通知偏好已更新
                        PreferencesEventManager.notifyPreferencesChanged()
                        // 保存成功，根据入口类型决定操作
                        nextAction()
                    }

                    is UiState.Error -> {
                        toast(state.message)
                    }

                    else -> {}
                }
            }
        }
    }

}
