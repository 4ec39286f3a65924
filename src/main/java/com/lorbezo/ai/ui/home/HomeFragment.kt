/*
 * Builds the home screen from sections supplied by HomeViewModel: a banner pager with a slider
 * indicator, a shuffled "recommend" grid, and horizontal "new" and "hot" lists, plus a search box
 * that opens SearchActivity. The homeData observer routes each section by its type and style to
 * one adapter. Home data is requested again when the preferences listener fires or when the detail
 * screen returns RESULT_OK with "need_refresh". VIP info arrives asynchronously through infoState
 * into vipInfo, and onResume reads it to decide whether to show the login dialog.
 */
package com.lorbezo.ai.ui.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.bean.BannerBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.databinding.FragmentHomeBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.ShowPopLoginDialog
import com.lorbezo.ai.ui.home.adapter.BannerAdapter
import com.lorbezo.ai.ui.home.adapter.ScriptItemAdapter
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.ui.search.SearchActivity
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.PreferencesEventManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The adapters are created in setAdapter during initialize, so they must exist before the homeData
 * observer submits lists to them.
 */
class HomeFragment : BaseFragment<FragmentHomeBinding>(FragmentHomeBinding::inflate) {
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var recommendAdapter: ScriptItemAdapter
    private lateinit var hotAdapter: ScriptItemAdapter
    private lateinit var newAdapter: ScriptItemAdapter

    /**
     * Stays null until infoState emits Success; until then onResume computes residueTimes as -1,
     * so the login dialog cannot appear.
     */
    var vipInfo: VipInfo? = null

    /**
     * The same list instance is handed to BannerAdapter, so it is refilled in place rather than
     * replaced, followed by notifyDataSetChanged.
     */
    private val bannerList = mutableListOf<BannerBean>()
    private val recommendList = mutableListOf<ScriptBean>()//推荐列表
    /**
     * Holds the full "recommend/normal" section so that "换一批" can re-sample from all of it, not
     * just from the six items on screen.
     */
    private val originalRecommendList = mutableListOf<ScriptBean>()//存储服务接口返回的所有推荐数据，用于换一批功能
    private val  newList = mutableListOf<ScriptBean>()
    private val  hotList = mutableListOf<ScriptBean>()
    private val homeViewModel by viewModels<HomeViewModel>()
    /**
     * Set before the dialog is shown and cleared on dismiss, so repeated onResume calls do not
     * stack dialogs.
     */
    private var isLoginDialogShowing = false

    // 注册 ActivityResultLauncher
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // 这里可以处理返回结果
        if (result.resultCode == Activity.RESULT_OK) {
            // 处理OK
            val data = result.data
            // A RESULT_OK without extras, or with need_refresh absent, leaves the current data as
            // it is.
            if (data != null) {
                val needRefresh = data.getBooleanExtra("need_refresh", false)
                if (needRefresh) {
                    homeViewModel.requestHomeData()
                }
            }
        }

    }

    //通用设置变更监听器
    private val preferencesListener = object : PreferencesEventManager.PreferencesChangeListener {
        // Touches only the view model, not binding, so it is harmless if it fires while the
        // fragment has no view.
        override fun onPreferencesChanged() {
            LogUtil.d("HomeFragment", "Preferences changed, refreshing home data")
            // 设置变更时重新加载首页数据
            homeViewModel.requestHomeData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册通用设置变更监听器
        LogUtil.d("HomeFragment", "Registering preferences listener")
        // Paired with unregisterListener in onDestroy, so registration spans the fragment's whole
        // lifetime, not just its view's.
        PreferencesEventManager.registerListener(preferencesListener)
    }

    override fun initialize() {
        super.initialize()
        setImmersionBar()

        // Must run before the homeData observer is attached, because the observer calls submitList
        // on these lateinit adapters.
        setAdapter()
        // 调用请求data数据
        homeViewModel.requestHomeData()

        // 搜索框功能
        // 搜索框点击
        binding.llSearch.setOnClickListener {
            // 主动请求获取焦点（保证焦点在）
            binding.etSearch.requestFocus()
            // 设为可见状态

            binding.etSearch.isCursorVisible = true

            // --- 2. 打开键盘 ---
            // 使用 post 确保焦点完全设置完成后再弹键盘
            showKeyboard()
        }

        // 2. 输入框点击（再次确保焦点和光标）
        binding.ivSearch.setOnClickListener {
            // Does the same as the llSearch click, so tapping the icon and tapping the bar both
            // focus the field and raise the keyboard.
            binding.etSearch.requestFocus()
            binding.etSearch.isCursorVisible = true
            showKeyboard()
        }

        // 3. 焦点变化监听（兜底逻辑）
        binding.etSearch.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // 失去焦点 -> 隐藏光标
                binding.etSearch.isCursorVisible = false
            } else {
                // 获得焦点 -> 确保光标可见（防止异常状态）
                binding.etSearch.isCursorVisible = true
            }
        }


        // 4.监听键盘Enter键
        binding.etSearch.setOnEditorActionListener { _, _, event ->

            if (event == null || (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {

                // A null event means the action came from the IME action button rather than a key
                // event; both that and an Enter key-down trigger a search.
                val searchKey = binding.etSearch.text.toString().trim()

                // 强制隐藏光标和键盘
                hideKeyboard()

                // 有内容
                if (searchKey.isNotEmpty()) {
                    // 根据关键字进行搜索
                    val intent = Intent(context, SearchActivity::class.java)
                    intent.putExtra("search_keyword", searchKey)
                    startActivity(intent)

                } else {
                    // (无内容) 保持当前逻辑不变：跳转到默认搜索界面
                    startActivity(Intent(context, SearchActivity::class.java))
                }

                // 清空文本 (或者你可以选择保留文本)
                binding.etSearch.setText("")
                // Consumes the action so the IME does not also run its default handling; every
                // other event returns false.
                return@setOnEditorActionListener true // 必须返回 true，表示拦截事件
            }
            return@setOnEditorActionListener false
        }


        // 点击外部区域自动失焦并关闭键盘（包括顶部和底部）
        binding.root.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                // 获取 EditText 在屏幕中的位置
                val outRect = Rect()
                // Compares the raw touch point against the search field's visible rectangle; only
                // touches outside it drop focus and close the keyboard.
                binding.etSearch.getGlobalVisibleRect(outRect)

                // 如果点击位置不在 EditText 范围内
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    // 清除焦点（会自动失去光标闪烁）
                    binding.etSearch.clearFocus()
                    // 隐藏键盘
                    hideKeyboard()
                }
            }
            // Returning false lets child views still receive the touch.
            false // 返回 false 让事件继续传递到子 View
        }

        // searchTv 点击跳转到默认搜索界面
        binding.searchTv.setOnClickListener {

            // Same flow as the Enter handler, except the text is cleared before SearchActivity
            // starts rather than after.
            val searchKey = binding.etSearch.text.toString().trim()
            // 强制隐藏光标和键盘
            hideKeyboard()
            // 清空文本
            binding.etSearch.setText("")
            // 有内容
            if (searchKey.isNotEmpty()) {
                // 根据关键字进行搜索
                val intent = Intent(context, SearchActivity::class.java)
                intent.putExtra("search_keyword", searchKey)
                startActivity(intent)

            } else {
                // 无内容：保持当前逻辑不变，跳转到默认搜索界面
                startActivity(Intent(context, SearchActivity::class.java))
            }
        }

        // 设置“换一批”按钮点击事件
        binding.tvRefreshRecommend.setOnClickListener {
            // 从服务接口返回的所有数据中随机取6条，不过滤
            if (originalRecommendList.isNotEmpty()) {
                // Draws six random items from the full set each time, e.g. 10 stored items give a
                // new 6-item subset per tap, and fewer than six items are shown all in a new
                // order.
                val shuffledData = originalRecommendList.shuffled().take(6)
                recommendAdapter.submitList(shuffledData)
            }
        }

        // The result arrives through infoState, collected below, not as a return value.
        homeViewModel.getVipInfo()

        // 观察首页数据
        homeViewModel.homeData.observe(viewLifecycleOwner) {
            // Sections are handled in list order; a later section of the same type and style
            // replaces what an earlier one submitted.
            it?.forEach { item ->

                // 轮播图数据
                if (item?.type == "banner") {
                    item.bannerList?.let { banners ->
                        if (banners.isNotEmpty()) {
                            // An empty or null bannerList leaves the previous banners and
                            // indicator untouched.
                            bannerList.clear()
                            bannerList.addAll(banners)

                            with(binding) {
                                indicator.apply {
                                    // Indicator settings are reapplied and rebound to bannerPager
                                    // each time non-empty banner data arrives.
                                    setOrientation(RecyclerView.HORIZONTAL)
                                    setSliderColor(
                                        Color.parseColor("#66FFFFFF"),  // 半透明白色（未选中）
                                        Color.parseColor("#FFFFFF")  // 白色（选中）
                                    )
                                    setSliderWidth(
                                        resources.getDimension(R.dimen.indicator_normal_width),
                                        resources.getDimension(R.dimen.indicator_checked_width)
                                    )
                                    setSliderHeight(resources.getDimension(R.dimen.indicator_normal_height))
                                    setSliderGap(resources.getDimension(R.dimen.indicator_normal_height))
                                    setSlideMode(4)  // 3. 设置动画模式
                                    setIndicatorStyle(4)
                                    // 绑定到 ViewPager2
                                    setupWithViewPager(bannerPager)
                                }
                                // Runs after the indicator is set up, so the pager redraws with
                                // the refilled bannerList.
                                bannerAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }

                // 推荐数据section
                if (item?.type == "recommend" && item?.scripts != null && item!!.scripts.isNotEmpty()) {
                    // Sections with any other style, or with null or empty scripts, are ignored.
                    when (item.style) {
                        // 推荐数据
                        "normal" -> {
                            // 1. 保存所有的原始数据到originalData中
                            originalRecommendList.clear()
                            // Replaced wholesale on each refresh, so "换一批" only draws from the
                            // latest response.
                            originalRecommendList.addAll(item.scripts)

                            // Picks the first six on screen at random too, so each refresh shows a
                            // different subset when more than six exist.
                            val initialData = item.scripts.shuffled().take(6)
                            recommendAdapter.submitList(initialData)
                        }

                        // 最新数据
                        "new" -> {
                            newAdapter.submitList(item.scripts)
                        }

                        // 热门数据
                        "hot" -> {
                            hotAdapter.submitList(item.scripts)
                        }

                        else -> {}
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest is launched in the view lifecycle scope, so collection stops when the
            // view is destroyed.
            homeViewModel.infoState.collectLatest {
                when (it) {
                    is UiState.Loading -> {
                    }

                    is UiState.Success -> {
                        val result = it.data

                        // Loading and Error leave vipInfo unchanged, so a failed request keeps
                        // whatever value was there before.
                        vipInfo = result.data
                    }

                    is UiState.Error -> {
                    }
                }
            }
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hasViewBinding guards setImmersionBar, which reads binding.statusBarView and would fail
        // without a view.
        if (!hidden && hasViewBinding) {
            setImmersionBar()
        }
    }

    private fun setImmersionBar() {
        // Uses statusBarView as the status bar spacer with transparent bars and dark icons; called
        // from initialize and again when the fragment is shown.
        ImmersionBar.with(this, false)
            .statusBarView(binding.statusBarView)  // 使用你的自定义状态栏 View
            .transparentBar()
            .statusBarDarkFont(true)               // 状态栏字体深色
            .navigationBarDarkIcon(true)           // 导航栏图标深色，可选
            .init()
    }

    override fun onResume() {
        super.onResume()
        // With no VIP info, usedTimes is 0 and residueTimes is -1. With times 3 and usedTimes 0,
        // residueTimes is 3 and the dialog may show if first_login is set.
        val usedTimes = vipInfo?.usedTimes ?: 0L
        val residueTimes = vipInfo?.let {
            it.times - usedTimes.toInt()
        } ?: -1
        // 弹出登录弹框
        if (
            MMKVUtils.getBoolean("first_login") &&
            !isLoginDialogShowing && residueTimes == 3 && usedTimes == 0L
        ) {
            // Set before show() so a quick second onResume sees the flag; the dismiss listener
            // clears it.
            isLoginDialogShowing = true
            ShowPopLoginDialog(requireContext()).apply {
                // 监听关闭，重置标志
                setOnDismissListener { isLoginDialogShowing = false }
            }.show()

        }
    }

    /**
     * Fragment销毁时注销监听器
     */
    override fun onDestroy() {
        // Unregisters the listener registered in onCreate; without this the manager would keep
        // calling a destroyed fragment's view model.
        super.onDestroy()
        LogUtil.d("HomeFragment", "Unregistering preferences listener")
        // 注销通用设置变更监听器
        PreferencesEventManager.unregisterListener(preferencesListener)
    }

    private fun setAdapter() {
        // The three script adapters use the same click handler: open MaterialInfoAct with the item
        // id through detailLauncher, so the result can trigger a refresh.
        bannerAdapter = BannerAdapter(bannerList, requireContext())

        recommendAdapter = ScriptItemAdapter(
            items = recommendList,
            context = requireContext(),
            layoutType = ScriptItemAdapter.LayoutType.GRID
        ) { item ->
            val intent = Intent(requireContext(), MaterialInfoAct::class.java)
            intent.putExtra("dataId", item.id)
            detailLauncher.launch(intent)
        }
        hotAdapter = ScriptItemAdapter(
            items = hotList,
            context = requireContext(),
            layoutType = ScriptItemAdapter.LayoutType.HORIZONTAL
        ) { item ->
            val intent = Intent(requireContext(), MaterialInfoAct::class.java)
            intent.putExtra("dataId", item.id)
            detailLauncher.launch(intent)
        }
        newAdapter = ScriptItemAdapter(
            items = newList,
            context = requireContext(),
            layoutType = ScriptItemAdapter.LayoutType.HORIZONTAL
        ) { item ->
            val intent = Intent(requireContext(), MaterialInfoAct::class.java)
            intent.putExtra("dataId", item.id)
            detailLauncher.launch(intent)
        }

        // Only the recommend list gets a layout manager here, a three-column grid; rvLatest and
        // rvHot must get theirs elsewhere.
        val layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvRecommend.layoutManager = layoutManager
        binding.rvRecommend.adapter = recommendAdapter
        binding.rvLatest.adapter = newAdapter
        binding.rvHot.adapter = hotAdapter
        binding.bannerPager.adapter = bannerAdapter

        // 自定义 Indicator 滑动监听
        binding.bannerPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Forwards pager scroll progress to the custom indicator so the slider moves with the
            // swipe.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                binding.indicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Forwards the settled page so the indicator marks it as selected.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                binding.indicator.onPageSelected(position)
            }
        })
    }
    /**
     * 弹出软键盘
     */
    private fun showKeyboard() {
        // Null if the service is unavailable, in which case the keyboard is silently not shown.
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)

        // 设置焦点和光标
        binding.etSearch.isCursorVisible = true
        // Posted so showSoftInput runs after the pending requestFocus has been processed;
        // SHOW_IMPLICIT lets the system decline.
        binding.etSearch.post {
            imm?.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Used by both search paths and the outside-touch handler; the text field keeps its content,
     * and callers clear it.
     */
    private fun hideKeyboard() {
        // 隐藏键盘的代码
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)

        // 第一步：隐藏光标并失去焦点
        binding.etSearch.isCursorVisible = false
        // Clearing focus also fires the focus listener, which hides the cursor again.
        binding.etSearch.clearFocus()

        // 第二步：隐藏键盘
        imm?.hideSoftInputFromWindow(
            binding.etSearch.windowToken,
            0
        )

        // 第三步：延迟再次隐藏光标，确保在键盘隐藏后光标也被隐藏
        binding.etSearch.post {
            // Reapplied on the next two message-loop turns in case focus or keyboard changes turn
            // the cursor back on.
            binding.etSearch.isCursorVisible = false
            // 再次延迟，确保所有操作完成后再检查一次
            binding.etSearch.post {
                binding.etSearch.isCursorVisible = false
            }
        }
    }
}
