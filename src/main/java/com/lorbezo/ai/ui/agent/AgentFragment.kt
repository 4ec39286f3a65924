/*
 * Shows the AI chat screen in a Compose view, swapping it for a login placeholder when no account
 * is signed in and overlaying a VIP upgrade dialog when the agent feature is forbidden and the
 * user has no active VIP. Compose state fields drive recomposition. observeData collects the VIP
 * info flow and the agentForbidden flow to set the dialog flag. onResume and onHiddenChanged
 * re-read the login state and request fresh data. The window uses resize mode for the soft
 * keyboard while this page is visible and pan mode once it pauses or is hidden.
 */
package com.lorbezo.ai.ui.agent

import android.content.Intent
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.databinding.FragmentAgentBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.aichat.AiChatScreen
import com.lorbezo.ai.ui.aichat.AiChatViewModel
import com.lorbezo.ai.ui.component.NotLoggedInPlaceholder
import com.lorbezo.ai.ui.component.VipUpgradeDialog
import com.lorbezo.ai.ui.vip.member.VipMemberActivity
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.SysConfigManager
import com.lorbezo.ai.util.VipUtil
import kotlinx.coroutines.launch

class AgentFragment : BaseFragment<FragmentAgentBinding>(FragmentAgentBinding::inflate) {

    private val viewModel: AiChatViewModel by viewModels()
    private val settingViewModel: SettingViewModel by viewModels()
    /**
     * Both flags are Compose state, so assigning them from lifecycle callbacks or collectors
     * recomposes the content built in initialize.
     */
    private var isLoggedInState by mutableStateOf(false)
    private var showVipDialogState by mutableStateOf(false)
    /**
     * This is a plain field rather than Compose state: it is seeded from the flow's current value,
     * kept in sync by the collector in observeData, and only read when a VIP result arrives.
     */
    private var agentForbiddenState = com.lorbezo.ai.util.SysConfigManager.agentForbidden.value
    override fun initialize() {
        super.initialize()
        isLoggedInState = AccountUtil.isLogin()
        binding.composeView.apply {
            // Ties the composition's disposal to the destruction of the view tree's lifecycle
            // owner, so each recreated view gets a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (isLoggedInState) {
                        AiChatScreen(
                            contentPadding = 0.dp,
                            viewModel = viewModel
                        )
                        // With an empty onDismiss and both dismiss options off, the dialog stays
                        // until showVipDialogState turns false; its unlock action opens the
                        // membership screen without hiding it.
                        VipUpgradeDialog(
                            show = showVipDialogState,
                            onDismiss = {},
                            onUnlock = {
                                startActivity(Intent(requireContext(), VipMemberActivity::class.java))
                            },
                            dismissOnBackPress = false,
                            dismissOnClickOutside = false
                        )
                    } else {
                        NotLoggedInPlaceholder(
                            onLogin = {
                                startActivity(Intent(requireContext(), LoginActivity::class.java))
                            }
                        )
                    }
                }
            }
        }
        applyPageWindowConfig()
    }

    override fun observeData() {
        super.observeData()
        lifecycleScope.launch {
            settingViewModel.vipInfoState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // For example, forbidden true, logged in, and no active VIP gives true. If
                        // any of the three fails, the dialog is hidden.
                        showVipDialogState = agentForbiddenState &&
                            AccountUtil.isLogin() &&
                            !VipUtil.hasActiveVip(state.data.data)
                    }

                    is UiState.Error -> {
                        showVipDialogState = false
                    }

                    // Loading leaves the previous flag untouched, so the dialog does not flicker
                    // while a refresh is in progress.
                    UiState.Loading -> Unit
                }
            }
        }
        lifecycleScope.launch {
            com.lorbezo.ai.util.SysConfigManager.agentForbidden.collect {
                agentForbiddenState = it
                // This only ever clears the dialog; when the feature becomes forbidden, the dialog
                // waits for the next successful VIP result.
                if (!it) showVipDialogState = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        applyPageWindowConfig()
        refreshLoginAndVipState()
    }

    override fun onPause() {
        super.onPause()
        restoreDefaultSoftInputMode()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            restoreDefaultSoftInputMode()
        } else {
            // applyPageWindowConfig reads binding.statusBarView, so it is skipped when no view
            // binding exists; the login refresh still runs.
            if (hasViewBinding) {
                applyPageWindowConfig()
            }
            refreshLoginAndVipState()
        }
    }

    private fun refreshLoginAndVipState() {
        val isLoggedIn = AccountUtil.isLogin()
        val wasLoggedIn = isLoggedInState
        isLoggedInState = isLoggedIn
        if (!isLoggedIn) {
            showVipDialogState = false
        } else {
            // User info is fetched only on the transition from logged out to logged in, while VIP
            // info is re-requested on every refresh of a logged-in session.
            if (!wasLoggedIn) settingViewModel.getUserInfo()
            settingViewModel.getVipInfo()
        }
    }

    private fun applyPageWindowConfig() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setImmersionBar()
    }

    private fun setImmersionBar() {
        ImmersionBar.with(this, false)
            .statusBarView(binding.statusBarView)
            .transparentBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .init()
    }

    private fun restoreDefaultSoftInputMode() {
        // Runs whenever this page pauses or is hidden, so other screens sharing the activity
        // window do not inherit resize mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}
