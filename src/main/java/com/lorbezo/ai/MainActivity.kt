/*
 * Hosts the app's bottom-navigation tabs as fragments in one container, and switches between them
 * by hiding the current fragment and showing or adding the chosen one in an immediate transaction.
 * The selected tab id lives in currentNavigationId, goes into the saved instance state, and is
 * read back after recreation. Other screens can also pick a tab through an intent extra. A guard
 * flag stops the selection listener from switching fragments while the code sets the selected item
 * itself. A remote config flow decides whether the agent tab is visible, and moves the user back
 * to home if that tab is switched off while showing. The addition item is never kept selected; it
 * opens a bottom sheet or the login screen, and its icon is resized and re-centred on every layout
 * pass.
 */
package com.lorbezo.ai

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityMainBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.InterestPreferencesViewModel
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.agent.AgentFragment
import com.lorbezo.ai.ui.customscript.AdditionBottomSheetDialogFragment
import com.lorbezo.ai.ui.digital.entrance.DigitalHumanEntranceFragment
import com.lorbezo.ai.ui.mine.MineFragment
import com.lorbezo.ai.ui.smartshootingediting.SmartShootingEditingFragment
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.DeviceUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.SysConfigManager
import com.lorbezo.ai.util.WeChatPay
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.launch

class MainActivity : BaseActivity<ActivityMainBinding>({
    ActivityMainBinding.inflate(it)
}) {

    // Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
    // the first press always shows the hint.
    private var currentTime: Long = 0
    private val interestPreferencesViewModel: InterestPreferencesViewModel by viewModels()
    private val settingViewModel: SettingViewModel by viewModels()

    // Cached tab fragments, filled lazily by the get*Fragment methods or, after recreation, from
    // the fragment manager by tag; those tags must match the ones showFragment uses when adding.
    private var homeFragment: SmartShootingEditingFragment? = null
    private var digitalHumanEntranceFragment: DigitalHumanEntranceFragment? = null
    private var agentFragment: AgentFragment? = null
    private var mineFragment: MineFragment? = null
    // The fragment now on screen, which showFragment and showFragmentWithoutAdd hide before
    // showing another.
    private var currentFragment: Fragment? = null
    // Id of the selected tab, saved in onSaveInstanceState and used by restoreFragmentState to
    // pick the fragment.
    private var currentNavigationId: Int = R.id.navigation_mart_shooting_editing

    // True only while the code sets navView.selectedItemId itself, so the listener returns true
    // without showing a fragment a second time; each such set is wrapped between true and false.
    private var isNavigationItemChanging = false

    // Becomes true at the end of onCreate; until then applyAgentFeatureVisibility only toggles the
    // menu item and never switches tabs.
    private var hasInitializedMainContent = false
    // Makes sure the layout listener for the addition icon is added only once per activity
    // instance.
    private var hasSetupAdditionIconSizer = false

    // The fragment manager has already restored the fragments itself, so this finds them by tag,
    // hides them all, then shows only the saved tab without adding, which avoids creating
    // duplicate instances.
    private fun restoreFragmentState(savedInstanceState: Bundle, navView: BottomNavigationView) {
        currentNavigationId = savedInstanceState.getInt(KEY_CURRENT_NAVIGATION_ID, R.id.navigation_mart_shooting_editing)
        // A saved agent tab falls back to home while agent features are off.
        if (currentNavigationId == R.id.navigation_agent && !SysConfigManager.agentFeaturesEnabled.value) {
            currentNavigationId = R.id.navigation_mart_shooting_editing
        }
        homeFragment = supportFragmentManager
            .findFragmentByTag("SmartShootingEditingFragment") as? SmartShootingEditingFragment
        digitalHumanEntranceFragment = supportFragmentManager
            .findFragmentByTag("DigitalHumanEntranceFragment") as? DigitalHumanEntranceFragment
        agentFragment = supportFragmentManager
            .findFragmentByTag("AgentFragment") as? AgentFragment
        mineFragment = supportFragmentManager
            .findFragmentByTag("MineFragment") as? MineFragment

        // Hides every restored fragment in one synchronous commit, so only the fragment shown
        // below becomes visible.
        supportFragmentManager.beginTransaction().apply {
            homeFragment?.let { fragment ->
                hide(fragment)
            }
            digitalHumanEntranceFragment?.let { fragment ->
                hide(fragment)
            }
            agentFragment?.let { fragment ->
                hide(fragment)
            }
            mineFragment?.let { fragment ->
                hide(fragment)
            }
        }.commitNowAllowingStateLoss()

        // With the guard on, this only moves the bar's highlight; the when block below shows the
        // fragment.
        isNavigationItemChanging = true
        navView.selectedItemId = currentNavigationId
        isNavigationItemChanging = false

        // The getters return the instances found by tag above, and showFragmentWithoutAdd shows
        // them without adding.
        when (currentNavigationId) {
            R.id.navigation_mart_shooting_editing -> {
                currentFragment = getHomeFragment()
                showFragmentWithoutAdd(currentFragment!!)
            }
            R.id.navigation_digital_human -> {
                currentFragment = getDigitalHumanEntranceFragment()
                showFragmentWithoutAdd(currentFragment!!)
            }
            R.id.navigation_agent -> {
                currentFragment = getAgentFragment()
                showFragmentWithoutAdd(currentFragment!!)
            }
            R.id.navigation_me -> {
                currentFragment = getMineFragment()
                showFragmentWithoutAdd(currentFragment!!)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets restoreFragmentState reselect the same tab after recreation.
        outState.putInt(KEY_CURRENT_NAVIGATION_ID, currentNavigationId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityMainBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        val navView: BottomNavigationView = binding.navView
        // A null tint list keeps each menu icon's own colours instead of the bar's tint.
        navView.itemIconTintList = null
        // Runs before any tab is shown and while hasInitializedMainContent is false, so only the
        // agent item's visibility changes.
        applyAgentFeatureVisibility(SysConfigManager.agentFeaturesEnabled.value)
        // The addition item starts hidden; the listener still has a branch for it if it becomes
        // visible.
        navView.menu.findItem(R.id.navigation_addition)?.let {
            it.isVisible = false
        }

        MMKVUtils.put("first_in", false)

        setupBottomNavigation(navView)
        // The size is given in dp; at density 3.0, 36 x 28 dp becomes 108 x 84 px.
        adjustBottomNavigationAdditionIconSize(navView, targetWidthDp = 36, targetHeightDp = 28)

        // On a fresh start the home fragment is added under its tag, and the home item is selected
        // with the guard on so the listener does not show it again.
        if (savedInstanceState == null) {
            showFragment(getHomeFragment())
            isNavigationItemChanging = true
            navView.selectedItemId = R.id.navigation_mart_shooting_editing
            isNavigationItemChanging = false
        } else {
            restoreFragmentState(savedInstanceState, navView)
        }

        // Runs after the first tab is in place, so an intent's target tab wins; the flag is set
        // only afterwards, so later agent-visibility changes can switch tabs.
        handleNavigationIntent(intent, navView)
        hasInitializedMainContent = true

        initSDK()
        initActions()
    }

    /**
     * 在加号项 layout 阶段补大尺寸 params，并把图标垂直居中。
     */
    private fun adjustBottomNavigationAdditionIconSize(
        navView: BottomNavigationView,
        targetWidthDp: Int,
        targetHeightDp: Int
    ) {
        // The layout listener re-applies the size and centring whenever the bar lays out again;
        // the post covers the first layout even when no later change comes.
        if (!hasSetupAdditionIconSizer) {
            hasSetupAdditionIconSizer = true
            navView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                applyBottomNavigationAdditionIconSize(navView, targetWidthDp, targetHeightDp)
            }
        }

        navView.post {
            applyBottomNavigationAdditionIconSize(navView, targetWidthDp, targetHeightDp)
        }
    }

    private fun applyBottomNavigationAdditionIconSize(
        navView: BottomNavigationView,
        targetWidthDp: Int,
        targetHeightDp: Int
    ) {
        // Finds the addition item's view by matching its menu index to the same child index in the
        // bar's menu view, and returns quietly if any view is missing.
        val menuView = navView.getChildAt(0) as? ViewGroup ?: return
        val menu = navView.menu
        val additionIndex = (0 until menu.size()).firstOrNull { index ->
            menu.getItem(index).itemId == R.id.navigation_addition
        } ?: return
        val additionItemView = menuView.getChildAt(additionIndex) as? ViewGroup ?: return
        // Looks the icon up under either of two material ids, falling back to the second when the
        // first is absent.
        val iconView = additionItemView.findViewById<ImageView>(com.google.android.material.R.id.icon)
            ?: additionItemView.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)
            ?: return

        val density = resources.displayMetrics.density
        // Converts dp to px and truncates; at density 2.75, 36 dp gives 99 px and 28 dp gives 77
        // px.
        val targetWidth = (targetWidthDp * density).toInt()
        val targetHeight = (targetHeightDp * density).toInt()
        val iconContainer = iconView.parent as? ViewGroup
        val containerLayoutParams = iconContainer?.layoutParams

        // Resizes the icon's parent container when it has params, so both container and icon take
        // the target size.
        if (iconContainer != null && containerLayoutParams != null) {
            // Params are reassigned only when they differ, because assigning layoutParams requests
            // another layout and this method runs from the layout listener.
            if (containerLayoutParams.width != targetWidth || containerLayoutParams.height != targetHeight) {
                iconContainer.layoutParams = containerLayoutParams.apply {
                    width = targetWidth
                    height = targetHeight
                }
            }
        }

        val iconLayoutParams = iconView.layoutParams
        if (iconLayoutParams.width != targetWidth || iconLayoutParams.height != targetHeight) {
            iconView.layoutParams = iconLayoutParams.apply {
                width = targetWidth
                height = targetHeight
            }
        }
        // CENTER_INSIDE fits the drawable into the new box and keeps its aspect ratio, without
        // enlarging it.
        iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // Centres the container (or the icon, when there is no container) vertically in the item
        // through translation, which needs no relayout; an item 168 px high with a target 84 px
        // high at top 20 gives (168 - 84) / 2 - 20 = 22.
        val verticalCorrectionTarget = iconContainer ?: iconView
        val bottomNavigationBarItemHeight = additionItemView.height
        val targetHeightActual = verticalCorrectionTarget.height
        // Skipped while either height is still 0 before the first measure; the layout listener
        // applies it later.
        if (bottomNavigationBarItemHeight > 0 && targetHeightActual > 0) {
            val targetTranslationY = (bottomNavigationBarItemHeight - targetHeightActual) / 2f - verticalCorrectionTarget.top
            if (verticalCorrectionTarget.translationY != targetTranslationY) {
                verticalCorrectionTarget.translationY = targetTranslationY
            }
        }
    }

    // Registers WeChatPay with this activity and starts crash reporting with the device id and
    // model set on its user strategy; this runs on every onCreate.
    private fun initSDK() {
        WeChatPay.init(this)
        val strategy = CrashReport.UserStrategy(this)
        strategy.setDeviceID(DeviceUtil.getDeviceId(this));
        strategy.setDeviceModel(DeviceUtil.getDeviceModel());
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true,strategy)
    }

    // Asks for system config and user info, whose results arrive through the flows collected in
    // observeData; preferences are fetched only when the stored "first_login" flag is false.
    private fun initActions() {
        LogUtil.d("intiAction:${MMKVUtils.getBoolean("first_login")}")
            settingViewModel.getSysConfigInfo()
            settingViewModel.getUserInfo()
        if(!MMKVUtils.getBoolean("first_login")){
            interestPreferencesViewModel.fetchMyPreferences()
        }
        // Each successful preferences result goes back to the view model through
        // updateMyPreferences; errors and other states are ignored, and collection lasts as long
        // as lifecycleScope.
        lifecycleScope.launch {
            interestPreferencesViewModel.myPreferencesState.collect {
                when(it){
                    is UiState.Success -> {
                        interestPreferencesViewModel.updateMyPreferences(it.data.data)
                    }
                    is UiState.Error -> {
                    }
                    else -> {}
                }

            }
        }

    }

    // Starts three collectors in lifecycleScope: remote system config, the agent feature switch,
    // and user info.
    override fun observeData() {
        super.observeData()

        lifecycleScope.launch {
            settingViewModel.sysConfigInfoState.collect {
                when(it){
                    is UiState.Success -> {
                        // Remote config goes to SysConfigManager, whose agentFeaturesEnabled value
                        // feeds the collector below.
                        SysConfigManager.applyRemoteConfig(it.data.data)
                    }
                    else -> {}
                }

            }
        }

        lifecycleScope.launch {
            // Each emitted value shows or hides the agent tab, and can move the user off it.
            SysConfigManager.agentFeaturesEnabled.collect { enabled ->
                applyAgentFeatureVisibility(enabled)
            }
        }

        lifecycleScope.launch {
            settingViewModel.userInfoState.collect {
                when(it){
                    is UiState.Success -> {
                        // Caches the personal card and the whole user info as Gson JSON under two
                        // separate MMKV keys.
                        MMKVUtils.put("person_card_info", Gson().toJson(it.data.data.userPersonalCard))
                        MMKVUtils.put("user_info", Gson().toJson(it.data.data))
                    }
                    is UiState.Error -> {

                    }
                    else -> {}
                }

            }
        }

    }

    private fun setupBottomNavigation(navView: BottomNavigationView) {
        // Returning true marks the tapped item as selected; false leaves the previous selection in
        // place.
        navView.setOnItemSelectedListener { item ->
             if (isNavigationItemChanging) {
                return@setOnItemSelectedListener true
            }

            when (item.itemId) {
                R.id.navigation_mart_shooting_editing -> {
                    currentNavigationId = R.id.navigation_mart_shooting_editing
                    showFragment(getHomeFragment())
                    true
                }

                R.id.navigation_digital_human -> {
                    currentNavigationId = R.id.navigation_digital_human
                    showFragment(getDigitalHumanEntranceFragment())
                    true
                }

                R.id.navigation_agent -> {
                    currentNavigationId = R.id.navigation_agent
                    showFragment(getAgentFragment())
                    true
                }

                R.id.navigation_me -> {
                    currentNavigationId = R.id.navigation_me
                    showFragment(getMineFragment())
                    true
                }

                // Logged-in users get the addition bottom sheet; everyone else is sent to
                // LoginActivity.
                R.id.navigation_addition -> {
                    if (AccountUtil.isLogin()) {
                        AdditionBottomSheetDialogFragment.show(supportFragmentManager)
                    } else {
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    // 加号项只弹出操作，不作为选中项
                    false
                }

                else -> false
            }
        }
    }

    // With the activity reused, setIntent makes later getIntent calls see the new intent, and then
    // its target tab is applied.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNavigationIntent(intent, binding.navView)
    }

    /**
     * 其他页面带着目标底部导航 id 跳回首页，这里负责实际切换。
     */
    private fun handleNavigationIntent(intent: Intent?, navView: BottomNavigationView) {
         // A missing intent and a missing extra both give -1, which means no target.
         val targetNavigationId = intent?.getIntExtra(EXTRA_TARGET_NAV_ID, -1) ?: -1
        if (targetNavigationId == -1) return
        // Removing the extra stops this same intent object from switching tabs again.
        intent?.removeExtra(EXTRA_TARGET_NAV_ID)
        // An agent target is ignored while agent features are off.
        if (targetNavigationId == R.id.navigation_agent && !SysConfigManager.agentFeaturesEnabled.value) {
            return
        }
        // Set without the guard, so the selection listener runs and shows the target fragment;
        // skipped when that tab is already selected.
        if (targetNavigationId != navView.selectedItemId) {
            navView.selectedItemId = targetNavigationId
        }
    }

    // Shows or hides the agent menu item; when the feature turns off after setup while the agent
    // tab is current, it shows home first and then moves the bar's selection with the guard on.
    private fun applyAgentFeatureVisibility(enabled: Boolean) {
        binding.navView.menu.findItem(R.id.navigation_agent)?.isVisible = enabled
        if (!enabled && hasInitializedMainContent && currentNavigationId == R.id.navigation_agent) {
            currentNavigationId = R.id.navigation_mart_shooting_editing
            showFragment(getHomeFragment())
            isNavigationItemChanging = true
            binding.navView.selectedItemId = R.id.navigation_mart_shooting_editing
            isNavigationItemChanging = false
        }
    }

    // Returns the cached fragment, or else the one the manager holds under its tag, or else a new,
    // not-yet-added instance that showFragment will add; the three getters below follow the same
    // order.
    private fun getHomeFragment(): SmartShootingEditingFragment {
        if (homeFragment == null) {
           homeFragment = supportFragmentManager
               .findFragmentByTag("SmartShootingEditingFragment") as? SmartShootingEditingFragment

            if (homeFragment == null) {
                homeFragment = SmartShootingEditingFragment()
            }
        }
        return homeFragment!!
    }

    private fun getDigitalHumanEntranceFragment(): DigitalHumanEntranceFragment {
        if (digitalHumanEntranceFragment == null) {
            digitalHumanEntranceFragment = supportFragmentManager
               .findFragmentByTag("DigitalHumanEntranceFragment") as? DigitalHumanEntranceFragment

            if (digitalHumanEntranceFragment == null) {
                digitalHumanEntranceFragment = DigitalHumanEntranceFragment()
            }
        }
        return digitalHumanEntranceFragment!!
    }

    private fun getAgentFragment(): AgentFragment {
        if (agentFragment == null) {
            agentFragment = supportFragmentManager
                .findFragmentByTag("AgentFragment") as? AgentFragment
            if (agentFragment == null) {
                agentFragment = AgentFragment()
            }
        }
        return agentFragment!!
    }

    private fun getMineFragment(): MineFragment {
        if (mineFragment == null) {
            mineFragment = supportFragmentManager
               .findFragmentByTag("MineFragment") as? MineFragment

            if (mineFragment == null) {
                mineFragment = MineFragment()
            }
        }
        return mineFragment!!
    }

    // Hides the current fragment and shows the target if it is already added; otherwise it adds
    // the target to the container under a fixed tag, so the getters and restoreFragmentState can
    // find it again. The commit runs synchronously.
    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.hide(it)
        }
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            val tag = when (fragment) {
                is SmartShootingEditingFragment -> "SmartShootingEditingFragment"
                is DigitalHumanEntranceFragment -> "DigitalHumanEntranceFragment"
                is AgentFragment -> "AgentFragment"
                is MineFragment -> "MineFragment"
                else -> fragment.javaClass.simpleName
            }
            transaction.add(R.id.nav_host_fragment_activity_main, fragment, tag)
        }
        currentFragment = fragment
        transaction.commitNowAllowingStateLoss()
    }

    // Used only on restore: like showFragment but never adds, and does not hide the target when it
    // is already current.
    private fun showFragmentWithoutAdd(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            if (it != fragment) {
                transaction.hide(it)
            }
        }

        // 只显示已添加的 fragment，不执行 add
        if (fragment.isAdded) {
            transaction.show(fragment)
        }

        currentFragment = fragment
        transaction.commitNowAllowingStateLoss()
    }

    // A second press within 3000 ms of the hint exits; otherwise the hint shows and the window
    // restarts. With a hint at 10,000 ms, a press at 12,500 exits, while a press at 13,500 (3,500
    // later) shows the hint again; a gap of exactly 3000 exits.
    override fun onBackPressed() {
        val t2 = System.currentTimeMillis()
        if (t2 - currentTime > 3000) {
            val toast = "再按一次退出"
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
            currentTime = t2
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * 跳回主页时额外携带的目标导航 id，告诉 MainActivity 要切到哪个底部 Tab。
         */
        const val EXTRA_TARGET_NAV_ID = "extra_target_nav_id"
        /**
         * Bundle key for the selected tab id.
         */
        private const val KEY_CURRENT_NAVIGATION_ID = "current_navigation_id"
    }
}
