/*
 * Shows material categories as a tab strip of primary categories tied to a ViewPager2 of list
 * pages, with a horizontal single-select sub-category row and a search box above them. initialize
 * asks the view model for categories. Each Success emission of categoryFlow refills
 * primaryCategories and calls setupTabs, which rebuilds the tabs, the pager adapter and the
 * initial selection. Tab taps and page swipes keep each other in sync, and both end in
 * updateSubCategories. That method rebuilds the sub-category row and pushes the chosen
 * sub-category id into the current MaterialListFragment before refreshing it.
 * pageIndexToSelectedSubPos remembers a sub-category position per page, so returning to a page
 * restores that choice.
 */
package com.lorbezo.ai.ui.material

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.bean.PrimaryCategory
import com.lorbezo.ai.bean.SubCategory
import com.lorbezo.ai.databinding.FragmentMaretialBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.search.SearchActivity
import kotlinx.coroutines.launch

class MaterialFragment : BaseFragment<FragmentMaretialBinding>(FragmentMaretialBinding::inflate) {

    companion object {
        private const val TAG = "MaterialFragment"
        const val ARG_HOSTED_IN_ACTIVITY = "arg_hosted_in_activity"
        private const val ARG_INITIAL_PRIMARY_CATEGORY_NAME = "arg_initial_primary_category_name"
        /**
         * @param hostedInActivity 由外层 Activity 承载时为 true，此时隐藏本页的状态栏占位视图；否则为 false。
         * @param initialPrimaryCategoryName 初始选中的一级分类名称（先精确匹配，再包含匹配）；为空或未匹配则选中第一个一级分类。
         */
        fun newInstance(hostedInActivity: Boolean, initialPrimaryCategoryName: String? = null): MaterialFragment {
            // Both values go into the arguments bundle rather than fields, so the getters below
            // still find them after the framework recreates the fragment.
            return MaterialFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_HOSTED_IN_ACTIVITY, hostedInActivity)
                    putString(ARG_INITIAL_PRIMARY_CATEGORY_NAME, initialPrimaryCategoryName)
                }
            }
        }
    }

    private val materialViewModel: MaterialViewModel by viewModels()
    private lateinit var subCategoryRecyclerAdapter: SubCategoryRecyclerAdapter
    private val primaryCategories = mutableListOf<PrimaryCategory>()
    /**
     * Stays 0 until categories arrive. Tab and page handlers set it to -1 for a position past the
     * list, so updateSubCategories finds no match for it.
     */
    private var currentPrimaryCategoryId: Int = 0
    // 当前选中的二级分类id（单选）
    var currentSubCategoryId: String = ""
    // ViewPager2 Adapter
    private lateinit var pagerAdapter: MaterialPagerAdapter

    /**
     * Re-read from arguments on every access, and false when there are no arguments.
     */
    private val hostedInActivity: Boolean
        get() = arguments?.getBoolean(ARG_HOSTED_IN_ACTIVITY, false) ?: false

    private val initialPrimaryCategoryName: String?
        get() = arguments?.getString(ARG_INITIAL_PRIMARY_CATEGORY_NAME)

    private fun setImmersionBar() {
        // Inside a host Activity the placeholder is removed and ImmersionBar is not touched at
        // all.
        if (hostedInActivity) {
            binding.statusBarView.visibility = View.GONE
            return
        }
        ImmersionBar.with(this, false)
            .statusBarView(binding.statusBarView)
            .transparentBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // 从隐藏切回显示时重新适配状态栏
        if (!hidden && hasViewBinding) {
            setImmersionBar()
        }
    }

    override fun initialize() {
        // setupViews must run before setupListeners, because the category collector started there
        // reaches subCategoryRecyclerAdapter, a lateinit that setupViews assigns.
        initData()
        setupViews()
        setupListeners()
    }

    private fun initData() {
        // 启动协程请求分类列表
        lifecycleScope.launch {
            // This uses the fragment's lifecycleScope, while the collector in setupListeners uses
            // the view lifecycle's scope.
            materialViewModel.getCategoryList()
        }
    }

    private fun setupViews() {
        setImmersionBar()
        // 初始化二级分类RecyclerView（单选）
        subCategoryRecyclerAdapter = SubCategoryRecyclerAdapter().apply {
            setOnItemClickListener { category ->
                currentSubCategoryId = this@apply.getSelectedSubCategoryId()
                // pagerAdapter exists only after the first successful category load. Before that,
                // a click only updates currentSubCategoryId.
                if (::pagerAdapter.isInitialized) {
                    val currentFragment = pagerAdapter.getFragment(binding.viewPager.currentItem)
                    currentFragment?.let {
                        it.setSubCategoryIds(currentSubCategoryId)
                        it.smartRefresh(true)
                    }
                }
                // Stores the adapter position under the current page index. onPageSelected and
                // updateSubCategories read it back when this page is shown again.
                pageIndexToSelectedSubPos[binding.viewPager.currentItem] = selectedPosition
            }
        }
        binding.subCategoryRecyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = subCategoryRecyclerAdapter
        }
    }

    /**
     * 根据一级分类列表初始化TabLayout和ViewPager2，
     * 通过 pageIndexToSelectedSubPos[pageIndex] 记录该页上次选中的子分类位置
     */
    private val pageIndexToSelectedSubPos = mutableMapOf<Int, Int>()

    /**
     * Runs on every Success emission and rebuilds the tabs and the pager from primaryCategories
     * each time. Each tab keeps the category id in tag and the name in text; onTabSelected reads
     * that text when it swaps layouts.
     */
    fun setupTabs() {
        // 1. 初始化TabLayout
        binding.tabLayout.apply {
            // Clearing first stops repeated emissions from appending duplicate tabs.
            removeAllTabs()
            primaryCategories.forEach { category ->
                val tab = newTab()
                tab.tag = category.id
                tab.text = category.name
                val customView = LayoutInflater.from(context).inflate(R.layout.item_tab, null)
                customView.findViewById<TextView>(R.id.tv_tab_title).text = category.name
                tab.customView = customView
                addTab(tab)
            }
        }
        // 2. 初始化ViewPager2和Adapter
        pagerAdapter = MaterialPagerAdapter(this)
        // A new adapter starts with an empty fragmentCache, so getFragment returns null until
        // ViewPager2 asks it to create a page.
        binding.viewPager.adapter = pagerAdapter
        // Keeps one neighbouring page on each side alive next to the visible one.
        binding.viewPager.offscreenPageLimit = 1
        // 3. 监听ViewPager2滑动，同步选中TabLayout
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Selecting the tab fires onTabSelected. That handler calls setCurrentItem only
                // when the pager is on a different page, so the two handlers do not bounce back
                // and forth.
                binding.tabLayout.getTabAt(position)?.select()
                this@MaterialFragment.currentPrimaryCategoryId = primaryCategories.getOrNull(position)?.id ?: -1
                updateSubCategories(this@MaterialFragment.currentPrimaryCategoryId)
                // 恢复本页上次选择的子分类并刷新
                val lastPos = pageIndexToSelectedSubPos[position]
                // Only pages with a recorded position are restored. Otherwise the row keeps what
                // updateSubCategories just set.
                if (lastPos != null) {
                    subCategoryRecyclerAdapter.selectedPosition = lastPos
                    currentSubCategoryId = subCategoryRecyclerAdapter.getSelectedSubCategoryId()
                    if (::pagerAdapter.isInitialized) {
                        val frag = pagerAdapter.getFragment(position)
                        frag?.let {
                            it.setSubCategoryIds(currentSubCategoryId)
                            it.smartRefresh()
                        }
                    }
                }
            }
        })

        // 4. 默认选中与初始分类名称匹配的分类，未匹配则选中第一个
        if (primaryCategories.isNotEmpty()) {
            // Surrounding spaces are trimmed, and a null name becomes empty, which gives -1 below.
            val initialName = initialPrimaryCategoryName?.trim().orEmpty()
            val selectPos = if (initialName.isNotEmpty()) {
                // An exact name match wins over a substring match. With names ["Fast Food",
                // "Food"], "Food" gives 1, and "Foo" falls through to contains and gives 0.
                val exact = primaryCategories.indexOfFirst { it.name == initialName }
                if (exact >= 0) exact
                else primaryCategories.indexOfFirst { it.name?.contains(initialName) == true }
            } else -1
            // No name, or no match, falls back to the first category.
            val selectPosSafe = if (selectPos >= 0) selectPos else 0
            val category = primaryCategories[selectPosSafe]
            currentPrimaryCategoryId = category.id
            // Starts with every child id of the category joined by commas, e.g. children 3 and 5
            // give "3,5". This is not a single selected id.
            currentSubCategoryId = getSubIds(primaryCategories[selectPosSafe])
            binding.tabLayout.getTabAt(selectPosSafe)?.select()

            // Jumps without animation. When the page actually changes, onPageSelected fires and
            // rebuilds the sub-category row.
            binding.viewPager.setCurrentItem(selectPosSafe, false)

            // 确保 indicator 也在该 tab 上（命中 indexOfFirst/contains 才需要轻量滚动；默认 0 不必多一次 setScrollPosition）
            if (selectPos >= 0) {
                val pos = selectPosSafe
                // Posted so the indicator scroll runs after the freshly added tabs have been laid
                // out.
                binding.tabLayout.post { binding.tabLayout.setScrollPosition(pos, 0f, true) }
            }
        }
    }

    private fun setupListeners() {
        // Registered once per initialize, so it keeps working across the tab rebuilds in
        // setupTabs.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    val position = it.position
                    this@MaterialFragment.currentPrimaryCategoryId = primaryCategories.getOrNull(position)?.id ?: -1
                    // The check stops a tab selected by onPageSelected from setting the same page
                    // again.
                    if (binding.viewPager.currentItem != position) {
                        binding.viewPager.setCurrentItem(position)
                    }
                    updateSubCategories(this@MaterialFragment.currentPrimaryCategoryId)
                    // The selected tab gets the item_tab_select layout, and onTabUnselected puts
                    // item_tab back. Both are filled from tab.text.
                    val customView =
                        LayoutInflater.from(context).inflate(R.layout.item_tab_select, null)
                    customView.findViewById<TextView>(R.id.tv_tab_title).text = tab.text
                    tab.customView = customView
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {

                    val customView =
                        LayoutInflater.from(context).inflate(R.layout.item_tab, null)
                    customView.findViewById<TextView>(R.id.tv_tab_title).text = tab.text // 未选中
                    tab.customView = customView
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // Tapping the box focuses it, shows the cursor and raises the soft keyboard.
        binding.searchEditText.setOnClickListener {
            binding.searchEditText.requestFocus()
            binding.searchEditText.isCursorVisible = true
            showKeyboard()
        }

        binding.searchEditText.setOnEditorActionListener { v, actionId, event ->
            if (event != null && (event.keyCode != KeyEvent.KEYCODE_ENTER || event.action != KeyEvent.ACTION_DOWN)) return@setOnEditorActionListener false
            val keyword = binding.searchEditText.text.toString().trim()
            // An empty keyword still returns true, so the action is consumed without opening
            // search.
            if (keyword.isNotEmpty()) {
                val intent = Intent(requireContext(), SearchActivity::class.java)
                intent.putExtra("search_keyword", keyword)
                startActivity(intent)
                // The box is cleared once SearchActivity has been started with the keyword under
                // "search_keyword".
                binding.searchEditText.setText("")
                hideKeyboard()
            }
            true
        }
        binding.searchEditText.setOnFocusChangeListener { view, hasFocus ->
            binding.searchEditText.isCursorVisible = hasFocus
        }
        // Any press outside the search box's visible rectangle drops focus and the keyboard.
        // Returning false leaves the touch to the normal handling.
        binding.root.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                val rect = Rect()
                binding.searchEditText.getGlobalVisibleRect(rect)
                if (!rect.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                    binding.searchEditText.clearFocus()
                    hideKeyboard()
                }
            }
            false
        }

        // Tied to the view lifecycle, so collection stops when the view is destroyed and restarts
        // with the next view.
        viewLifecycleOwner.lifecycleScope.launch {
            materialViewModel.categoryFlow.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // The list is replaced in place because MaterialPagerAdapter and the tab
                        // handlers read primaryCategories directly.
                        primaryCategories.clear()
                        primaryCategories.addAll(state.data.data)
                        setupTabs()
                        // Runs after setupTabs has chosen currentPrimaryCategoryId, so the row
                        // matches the initially selected tab.
                        updateSubCategories(currentPrimaryCategoryId)
                        // 当前页 Fragment 可能尚未创建，已存在时才刷新
                        pagerAdapter.getFragment(binding.viewPager.currentItem)?.let {
                            it.setSubCategoryIds(currentSubCategoryId)
                            it.smartRefresh(true)
                        }
                    }

                    is UiState.Error -> {
                        // Errors only show a toast, and the existing tabs stay as they were.
                        toast(state.message)
                    }

                    UiState.Loading -> {

                    }
                }
            }
        }
    }

    /**
     * 更新二级分类列表
     */
    fun updateSubCategories(primaryCategoryId: Int) {
        // 根据一级分类ID获取对应的二级分类
        val primaryCategory = primaryCategories.find { it.id == primaryCategoryId } ?: return
        // The row is shown only for a positive category id with at least one child. Otherwise it
        // is hidden and the page gets an empty id.
        if (primaryCategory.id > 0 && !primaryCategory.children.isNullOrEmpty()) {
            binding.subCategoryRecyclerView.visibility = View.VISIBLE
            // 添加“全部”分类
            val allList = mutableListOf<SubCategory>()
            // An "all" entry with id -1 is placed at position 0. Children 3 and 5 give the list
            // [-1, 3, 5], so a stored position of 2 selects id 5.
            allList.add(SubCategory(-1, "全部", 0, ""))
            allList.addAll(primaryCategory.children ?: emptyList())
            subCategoryRecyclerAdapter.setData(allList)
            // 恢复本页上次选择的子分类
            val currentPage = binding.viewPager.currentItem
            // Without a stored position, selectedPosition is whatever the adapter holds after
            // setData.
            pageIndexToSelectedSubPos[currentPage]?.let { subCategoryRecyclerAdapter.selectedPosition = it }
            currentSubCategoryId = subCategoryRecyclerAdapter.getSelectedSubCategoryId()
            if (::pagerAdapter.isInitialized) {
                val currentFragment = pagerAdapter.getFragment(binding.viewPager.currentItem)
                currentFragment?.let {
                    it.setSubCategoryIds(currentSubCategoryId)
                    it.smartRefresh()
                }
            }
        } else {
            binding.subCategoryRecyclerView.visibility = View.GONE
            subCategoryRecyclerAdapter.setData(emptyList())
            // An empty id is also what getSubIds returns for a category without children.
            currentSubCategoryId = ""
            if (::pagerAdapter.isInitialized) {
                val currentFragment = pagerAdapter.getFragment(binding.viewPager.currentItem)
                currentFragment?.let {
                    it.setSubCategoryIds(currentSubCategoryId)
                    it.smartRefresh()
                }
            }
        }
    }

    /**
     * 获取一级分类下的所有二级分类id
     */
    private fun getSubIds(primaryCategory: PrimaryCategory?): String {
        // A null category, a non-positive id or no children all yield an empty string.
        if (primaryCategory == null || primaryCategory.id <= 0 || primaryCategory.children.isNullOrEmpty()) return ""
        // children is non-null here because of the check above. Entries with id -1 are dropped, so
        // children 3, -1 and 5 give "3,5".
        return primaryCategory.children!!
            .filter { it.id != -1 }
            .joinToString(",") { it.id.toString() }
    }

    /**
     * ViewPager2 适配器，为每个一级分类创建独立的页面 Fragment
     */
    inner class MaterialPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Entries are keyed by position and added only in createFragment, so getFragment returns
         * null for pages this adapter has not created.
         */
        private val fragmentCache = mutableMapOf<Int, MaterialListFragment>() // 缓存Fragment实例
        /**
         * The count is read live from primaryCategories, which is why setupTabs replaces the
         * adapter after the list changes.
         */
        override fun getItemCount(): Int = primaryCategories.size
        override fun createFragment(position: Int): Fragment {
            val primaryCategory = primaryCategories[position]
            // Each page starts filtered by its primary id and all of that category's child ids.
            val fragment = MaterialListFragment.newInstance(
                primaryCategory.id,
                getSubIds(primaryCategory)
            )
            fragmentCache[position] = fragment
            return fragment
        }

        // 获取指定位置的Fragment实例
        fun getFragment(position: Int): MaterialListFragment? {
            return fragmentCache[position]
        }
    }

    private fun showKeyboard() {
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
        binding.searchEditText.isCursorVisible = true
        // The show request is posted so it runs after the focus request from the click handler has
        // been processed.
        binding.searchEditText.post {
            imm?.showSoftInput(binding.searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
        binding.searchEditText.isCursorVisible = false
        binding.searchEditText.clearFocus()
        imm?.hideSoftInputFromWindow(binding.searchEditText.windowToken, 0)
        // The cursor is hidden again on the next two main-thread passes, which covers callbacks
        // queued meanwhile that could turn it back on.
        binding.searchEditText.post {
            binding.searchEditText.isCursorVisible = false
            binding.searchEditText.post {
                binding.searchEditText.isCursorVisible = false
            }
        }
    }
}
