/*
 * Hosts a Compose entrance screen inside this fragment's view and routes its tile clicks.
 * initialize sets the ComposeView content, passing the view model's agent-feature flag and
 * isPageActiveState, which onResume, onPause and onHiddenChanged keep in step with whether the
 * page is resumed and visible. The status bar styling is applied again each time the page shows.
 * Tile clicks come back through handleEntranceClick, which opens the digital human activity (after
 * login) or a web page.
 */
package com.lorbezo.ai.ui.digital.entrance

import android.content.Intent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.databinding.FragmentDigitalHumanEntranceBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.ui.digital.speach.DigitalHumanActivity
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.IntentUtil

class DigitalHumanEntranceFragment :
    BaseFragment<FragmentDigitalHumanEntranceBinding>(FragmentDigitalHumanEntranceBinding::inflate) {

    private val viewModel: DigitalHumanEntranceViewModel by viewModels()
    /**
     * Compose snapshot state, so each write recomposes the screen with the new value; it starts
     * true, so the first composition counts the page as active before onResume runs.
     */
    private var isPageActiveState by mutableStateOf(true)

    companion object {
        private const val PROMOTIONAL_VIDEO_URL =
            "http://promo.example/promote/digital-human/xuanchuan.html"
        private const val SHORT_VIDEO_URL =
            "http://promo.example/promote/digital-human/duanju.html"
    }

    override fun initialize() {
        super.initialize()
        binding.composeView.apply {
            // Ties disposal to the fragment's view lifecycle, so the composition is released when
            // the view is destroyed even if the fragment itself lives on.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // collectAsState recomposes the screen whenever the flag's StateFlow emits a new
                // value.
                val agentFeaturesEnabled by viewModel.agentFeaturesEnabled.collectAsState()
                DigitalHumanEntranceScreen(
                    viewModel = viewModel,
                    isPageActive = isPageActiveState,
                    agentFeaturesEnabled = agentFeaturesEnabled,
                    listener = ::handleEntranceClick,
                )
            }
        }
        setImmersionBar()
    }

    override fun onResume() {
        super.onResume()
        // A fragment hidden by a transaction still resumes with its host, so isHidden is checked;
        // resuming while hidden gives false.
        isPageActiveState = !isHidden
        setImmersionBar()
    }

    override fun onPause() {
        isPageActiveState = false
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isPageActiveState = !hidden
        // setImmersionBar reads binding.statusBarView, so it only runs while a view binding
        // exists.
        if (!hidden && hasViewBinding) {
            setImmersionBar()
        }
    }

    /**
     * Passed to the screen as its click listener, so every tile tap arrives here with the tile's
     * type.
     */
    fun handleEntranceClick(type: DigitalHumanEntranceType) {
        when (type) {

            DigitalHumanEntranceType.DIGITAL_HUMAN -> {
                // When logged out, only the login screen opens and the method returns; after
                // logging in, the user must tap the tile again.
                if (!AccountUtil.isLogin()) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return
                }
                startActivity(Intent(requireContext(), DigitalHumanActivity::class.java))
            }

            DigitalHumanEntranceType.SHORT_VIDEO -> {
                // The title passed here matches the SHORT_VIDEO tile's title in the view model.
                IntentUtil.startToWebIntent(requireContext(), SHORT_VIDEO_URL, "AI短剧")
            }

            DigitalHumanEntranceType.PROMOTIONAL_VIDEO -> {
                IntentUtil.startToWebIntent(requireContext(), PROMOTIONAL_VIDEO_URL, "AI个人宣传片")
            }
        }
    }

    private fun setImmersionBar() {
        // Sizes binding.statusBarView to the status bar, makes the bars transparent, and uses
        // light status text with dark navigation icons.
        ImmersionBar.with(this, false)
            .statusBarView(binding.statusBarView)
            .transparentBar()
            .statusBarDarkFont(false)
            .navigationBarDarkIcon(true)
            .init()
    }
}
