/*
 * Shows a paged, pull-to-refresh list of materials for one primary category and a sub-category id
 * string, loaded through MaterialViewModel. Refresh and load-more gestures call loadData, which
 * moves the page counter and requests that page. observeScriptList collects the resulting UiState,
 * replaces or appends adapter items, then closes the refresh or load-more state from the total
 * count. Callers change the sub-category with setSubCategoryIds and reload through autoRefresh or
 * smartRefresh. Preference changes and a detail screen returning need_refresh also trigger
 * autoRefresh.
 */
package com.lorbezo.ai.ui.material

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.databinding.FragmentMaterialListBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.PreferencesEventManager
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import kotlinx.coroutines.launch
import unnamed.MaterialAdapterDiff
import kotlin.UninitializedPropertyAccessException

class MaterialListFragment : BaseFragment<FragmentMaterialListBinding>(
    FragmentMaterialListBinding::inflate
) {

    /**
     * Assigned in setupViews; hasData checks isInitialized before reading it.
     */
    private lateinit var materialAdapter: MaterialAdapterDiff
    private val materialViewModel: MaterialViewModel by viewModels()

    /**
     * Stays -1 only when arguments is null.
     */
    private var primaryCategoryId: Int = -1
    /**
     * 1-based page shared by loadData, which moves it before a request, and the collector, which
     * reads it or rolls it back.
     */
    private var page = 1
    /**
     * Used only to turn the returned total into a page count; it is not sent with the request.
     */
    private val pageCount = 20
    private var currentSubCategoryId: String = ""
    /**
     * Sub-category id used in the last smartRefresh reload, so a later call can tell whether the
     * id has changed.
     */
    private var lastRefreshSubCategoryId: String = "" // Track last refreshed sub category

    /**
     * Only RESULT_OK with need_refresh set to true reloads the list; cancel or a missing extra
     * leaves it as is.
     */
    private val detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // 检查是否需要刷新列表
            val needRefresh = result.data?.getBooleanExtra("need_refresh", false) ?: false
            if (needRefresh) {
                lifecycleScope.launch {
                    autoRefresh()
                }
            }
        }
    }

    // 当偏好项变化时回调
    private val preferencesListener = object : PreferencesEventManager.PreferencesChangeListener {
        override fun onPreferencesChanged() {
            LogUtil.d(TAG, "Preferences changed, refreshing material list")
            autoRefresh()
        }
    }

    companion object {
        private const val TAG = "MaterialListFragment"
        private const val ARG_PRIMARY_ID = "arg_primary_id"
        private const val ARG_SUB_IDS = "arg_sub_ids"
        /**
         * Values go into arguments so onCreate can read them back after the fragment is recreated;
         * the field is also set directly.
         */
        fun newInstance(primaryId: Int, initialSubCategoryIds: String): MaterialListFragment =
            MaterialListFragment().apply {
                arguments = bundleOf(ARG_PRIMARY_ID to primaryId, ARG_SUB_IDS to initialSubCategoryIds)
                currentSubCategoryId = initialSubCategoryIds
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments value wins, and the field set by newInstance is the fallback.
        currentSubCategoryId = arguments?.getString(ARG_SUB_IDS) ?: currentSubCategoryId
    }

    override fun initialize() {
        primaryCategoryId = arguments?.getInt(ARG_PRIMARY_ID) ?: -1
        setupViews()
        observeScriptList()
        // 注册偏好项变化监听器
        LogUtil.d(TAG, "Registering preferences listener")
        PreferencesEventManager.registerListener(preferencesListener)
    }

    private fun setupViews() {
        binding.swipeRefresh.setRefreshHeader(ClassicsHeader(context))
        binding.swipeRefresh.setRefreshFooter(ClassicsFooter(context))
        binding.swipeRefresh.autoRefresh()

        // Logged-in users open the detail screen for the item id through detailLauncher; others
        // are sent to the login screen.
        materialAdapter = MaterialAdapterDiff { item ->
            if (AccountUtil.isLogin()){
                val intent = Intent(requireContext(), MaterialInfoAct::class.java).apply {
                    putExtra("dataId", item.id)
                }
                detailLauncher.launch(intent)
            }else{
                startActivity(Intent(context,LoginActivity::class.java))
            }

        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = materialAdapter
        }

        // Refresh restarts from page 1; load more asks for the next page.
        binding.swipeRefresh.setOnRefreshListener { loadData(true) }
        binding.swipeRefresh.setOnLoadMoreListener { loadData(false) }
    }

    private fun observeScriptList() {
        // Bound to the view lifecycle, so collection stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            materialViewModel.scriptListFlow.collect { state ->
                when (state) {
                    is UiState.Loading -> {
                        // 可以显示loading状态
                    }
                    is UiState.Success -> {
                        val scriptList = state.data.data.list
                        val totalCount = state.data.data.total

                        // A running refresh replaces the list; otherwise the page is appended to
                        // what is shown.
                        val isRefresh = binding.swipeRefresh.isRefreshing
                        if (isRefresh) {
                            materialAdapter.submitList(scriptList)
                        } else {
                            // A new list is built and submitted, since submitList diffs against
                            // the list it already holds.
                            val currentList = materialAdapter.currentList.toMutableList()
                            currentList.addAll(scriptList)
                            materialAdapter.submitList(currentList)
                        }

                        // Ceiling division: total 45 with 20 per page gives (45 + 19) / 20 = 3
                        // pages.
                        val totalPages = if (pageCount > 0) (totalCount + pageCount - 1) / pageCount else 0

                        // With total 15 there is 1 page, so page 1 both ends the refresh and shuts
                        // off load more.
                        if (page == 1) {
                            binding.swipeRefresh.finishRefresh()
                            if (page >= totalPages) {
                                binding.swipeRefresh.finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            if (page >= totalPages) {
                                binding.swipeRefresh.finishLoadMoreWithNoMoreData()
                            } else {
                                binding.swipeRefresh.finishLoadMore()
                            }
                        }
                    }
                    is UiState.Error -> {
                        if (page == 1) {
                            binding.swipeRefresh.finishRefresh()
                        } else {
                            // Undoes the increment from loadData so the next load more asks for
                            // the same page again.
                            page--
                            binding.swipeRefresh.finishLoadMore()
                        }
                    }
                }
            }
        }
    }

    private fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            page = 1
        } else {
            page++
        }
        // Runs in the fragment's scope, not the view's scope.
        lifecycleScope.launch {
            LogUtil.i(TAG,"loadData--->${currentSubCategoryId}--page-->$page")
            materialViewModel.getScriptList(page, currentSubCategoryId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 注销偏好项变化监听器
        LogUtil.d(TAG, "Unregistering preferences listener")
        // Paired with the registration in initialize, so the listener does not outlive the view.
        PreferencesEventManager.unregisterListener(preferencesListener)
    }

    fun autoRefresh() {
        // An UninitializedPropertyAccessException raised while reaching the view is swallowed, so
        // the call does nothing then.
        try {
            binding.swipeRefresh.autoRefresh()
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    /**
     * Smart refresh that only refreshes when:
     * 1. Data is empty
     * 2. Sub category has changed
     * 3. Force refresh is requested
     */
    fun smartRefresh(forceRefresh: Boolean = false) {
        try {
            // Forced refresh records the current id so a later smartRefresh with the same id is
            // skipped.
            if (forceRefresh) {
                // Force refresh always executes
                lastRefreshSubCategoryId = currentSubCategoryId
                binding.swipeRefresh.autoRefresh()
                return
            }

            // Check if data is empty or sub category changed
            val isDataEmpty = !hasData()
            val isSubCategoryChanged = currentSubCategoryId != lastRefreshSubCategoryId

            // Example: with last id "3", current "3,5" and items shown, the second branch reloads;
            // with "3" and "3" and items shown, nothing happens.
            if (isDataEmpty) {
                lastRefreshSubCategoryId = currentSubCategoryId
                binding.swipeRefresh.autoRefresh()
            } else if (isSubCategoryChanged) {
                LogUtil.d(TAG, "Sub category changed from '$lastRefreshSubCategoryId' to '$currentSubCategoryId', refreshing...")
                lastRefreshSubCategoryId = currentSubCategoryId
                binding.swipeRefresh.autoRefresh()
            } else {
                LogUtil.d(TAG, "Data already exists and sub category unchanged, skipping refresh for primaryId: $primaryCategoryId")
            }
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    /**
     * Check if adapter has any data
     */
    private fun hasData(): Boolean {
        // False both before the adapter exists and when it holds no items.
        return ::materialAdapter.isInitialized && materialAdapter.currentList.isNotEmpty()
    }

    /**
     * Does not reload by itself; a later smartRefresh or autoRefresh picks up the new id. Writing
     * to arguments lets onCreate restore it, but nothing is stored when arguments is null.
     */
    fun setSubCategoryIds(subIds: String) {
        currentSubCategoryId = subIds
        arguments?.putString(ARG_SUB_IDS, subIds)
    }
}
