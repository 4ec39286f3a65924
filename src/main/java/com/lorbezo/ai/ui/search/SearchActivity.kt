/*
 * Runs a paged keyword search over materials. A search from the text box, the search button or a
 * keyword passed in the intent resets to page 1 and clears the list. Pull-to-refresh and load-more
 * go through loadData with the last submitted keyword. Results arrive through the view model's
 * listScriptBean flow, and the refresh layout's current state decides whether a page replaces or
 * extends the list. pageNo is shared by the request side and the collector, which rolls it back
 * after a failed load-more.
 */
package com.lorbezo.ai.ui.search

import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActSearchLayoutBinding
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.util.LoadingDialog
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import kotlinx.coroutines.launch
import unnamed.MaterialAdapterDiff

class SearchActivity : BaseActivity<ActSearchLayoutBinding>(ActSearchLayoutBinding::inflate) {

    private val searchViewModel: SearchViewModel by viewModels()
    lateinit var adapterDiff: MaterialAdapterDiff
    private var pageNo = 1
    // 与 SearchBean 默认的每页条数一致
    val pageCount = 15
    /**
     * Last submitted search term. loadData reuses it, so refresh and load-more repeat that search
     * even if the box text has changed since.
     */
    private var keyword = ""

    override fun initialize() {
        super.initialize()

        // 初始化适配器
        adapterDiff = MaterialAdapterDiff {

            // 跳转到素材详情页
            val intent = Intent(this, MaterialInfoAct::class.java)
            intent.putExtra("dataId", it.id)
            startActivity(intent)
        }

        // 设置RecyclerView
        binding.searchResultRv.layoutManager = LinearLayoutManager(binding.searchResultRv.context)
        binding.searchResultRv.adapter = adapterDiff

        // 设置下拉刷新和上拉加载
        binding.swipeRefresh.setRefreshHeader(ClassicsHeader(this))
        binding.swipeRefresh.setRefreshFooter(ClassicsFooter(this))
        binding.swipeRefresh.setOnRefreshListener {
            loadData(true)
        }
        binding.swipeRefresh.setOnLoadMoreListener {
            loadData(false)
        }
        // 检查初始列表是否为空以显示/隐藏空视图
        checkEmptyState()

        // A keyword from the launching intent fills the box and searches at once, because
        // performAction reads the term back from the box.
        intent.getStringExtra("search_keyword")?.let {
            keyword = it
            binding.searchView.setText(it)
            // 执行搜索
            performAction()
        }

        binding.searchTv.setOnClickListener {
            performAction()
            hideKeyboard()
        }

        binding.searchView.setOnEditorActionListener { v, actionId, event ->
            var isActionHandled = false
            // An Enter key-down event or a soft keyboard action (which comes without a KeyEvent)
            // starts a search.
            if (event == null || (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                hideKeyboard()
                performAction()
                isActionHandled = true
            }
            isActionHandled
        }

        binding.backIv.setOnClickListener {
            finish()
        }

        // Returning false leaves the touch to normal handling. The keyboard is dropped only when
        // focus sits on a view other than the search box.
        binding.root.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val currentFocusView = currentFocus
                if (currentFocusView != null && currentFocusView.id != binding.searchView.id) {
                    hideKeyboard()
                    currentFocusView.clearFocus()
                }
            }
            false
        }
        // A touch on the list or the empty view always hides the keyboard and takes focus off the
        // search box, and returning false leaves the touch to the view itself.
        binding.searchResultRv.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideKeyboard()
                binding.searchView.clearFocus()
            }
            false
        }
        binding.emptyView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideKeyboard()
                binding.searchView.clearFocus()
            }
            false
        }

        lifecycleScope.launch {
            searchViewModel.listScriptBean.collect {
                LoadingDialog.dismiss()
                when (it) {
                    is UiState.Loading -> {
                    }

                    is UiState.Error -> {
                        // The refresh layout's own state tells which request failed. An error
                        // after a plain search, with neither refresh nor load-more active, only
                        // dismisses the dialog.
                        if (binding.swipeRefresh.isRefreshing) {
                            binding.swipeRefresh.finishRefresh(false)
                        } else if (binding.swipeRefresh.isLoading) {
                            // 加载失败，恢复页码以便重试同一页
                            pageNo--
                            binding.swipeRefresh.finishLoadMore(false)
                        }
                    }

                    is UiState.Success -> {

                        // 获取搜索结果
                        val searchResults = it.data.data.list

                        // 判断是否为刷新操作
                        if (binding.swipeRefresh.isRefreshing) {
                            // 如果是刷新操作，直接更新数据
                            adapterDiff.submitList(searchResults)
                            binding.swipeRefresh.finishRefresh()
                            // A page shorter than pageCount ends paging. With pageCount 15, a page
                            // of 12 results means there are no more pages.
                            if (searchResults.size < pageCount) {
                                // 没有更多数据
                                binding.swipeRefresh.finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            // 如果是加载更多操作，追加数据
                            val currentList = adapterDiff.currentList.toMutableList()
                            // This branch also takes page 1 of a search started by performAction,
                            // which emptied the list first. A full page of 15 keeps load-more
                            // open, while 7 results or none mark the end.
                            if (searchResults.isNotEmpty() && searchResults.size >= pageCount) {
                                binding.swipeRefresh.finishLoadMore()
                            } else {
                                // 没有更多数据
                                binding.swipeRefresh.finishLoadMoreWithNoMoreData()
                            }

                            currentList.addAll(searchResults)
                            adapterDiff.submitList(currentList)
                        }

                        // 根据搜索结果显示UI
                        if (searchResults.isEmpty() && adapterDiff.currentList.isEmpty()) {
                            // Reached only when this page and the shown list are both empty. An
                            // empty page after earlier results matches neither branch, so the list
                            // stays as it is.
                            binding.searchResultRv.visibility = View.GONE
                            binding.emptyView.visibility = View.VISIBLE
                            // 搜索结果为空，更新UI显示无数据提示
                        } else if (searchResults.isNotEmpty()) {

                            binding.searchResultRv.visibility = View.VISIBLE
                            binding.emptyView.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the refresh layout's listeners. Refresh clears the list and restarts at page 1,
     * while load-more asks for the next page; the result comes back through the collector.
     */
    private fun loadData(isReFresh: Boolean) {
        // 处理下拉刷新和上拉加载更多时的数据加载
        if (isReFresh) {
            // 重置页码
            pageNo = 1
            adapterDiff.submitList(emptyList())
        } else {
            // The next page number is set before the request is sent and is restored if the
            // request fails.
            pageNo++
        }
        searchViewModel.searchKeyWord(keyword,pageNo)
    }

    /**
     * Starts a fresh search from the box text. It resets paging and clears any earlier
     * no-more-data footer state so paging works for the new term. The dialog it shows is dismissed
     * by the collector, and an empty box only shows a toast.
     */
    private fun performAction() {
        keyword = binding.searchView.text.toString()
        if (keyword.isNotEmpty()) {
            LoadingDialog.show(this, "正在搜索...")
            pageNo = 1 // 重置页码
            binding.swipeRefresh.finishLoadMore()
            binding.swipeRefresh.setNoMoreData(false)
            adapterDiff.submitList(emptyList())
            binding.emptyView.visibility = View.GONE
            binding.searchResultRv.visibility = View.VISIBLE
            searchViewModel.searchKeyWord(keyword,pageNo)
        } else {
            toast("请输入搜索内容")
        }
    }

    /**
     * Works from the focused view's window token, so it does nothing when no view has focus.
     * Callers therefore hide the keyboard before clearing focus.
     */
    private fun hideKeyboard() {
        val inputMethodManager = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        val view = currentFocus
        if (view != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Runs once at start while the adapter is still empty, so the empty view shows until the first
     * results arrive.
     */
    private fun checkEmptyState() {
        if (adapterDiff.currentList.isEmpty()) {
            binding.searchResultRv.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE
        } else {
            binding.searchResultRv.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
        }
    }
}
